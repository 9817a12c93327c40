/*
 * Immutable event naming a deleted notebook by id alone, together with the request id. Event.Type
 * names it notebook.deleted.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookDeleted implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonCreator
    public NotebookDeleted(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("notebookId") String notebookId
    ) {
        this.requestId = requestId;
        this.notebookId = notebookId;
    }

    /**
     * For example NotebookDeleted(requestId=r1, notebookId=n1); EventBus logs this text when a
     * listener fails.
     */
    @Override
    public String toString() {
        return String.format("NotebookDeleted(requestId=%s, notebookId=%s)",
            requestId, notebookId
        );
    }
}
