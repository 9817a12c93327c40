/*
 * Immutable event holding the request id and the whole new Notebook object, named notebook.created
 * by Event.Type. Jackson rebuilds it through the annotated constructor.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.notebook.model.Notebook;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCreated implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("notebook")
    public final Notebook notebook;

    @JsonCreator
    public NotebookCreated(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("notebook") Notebook notebook
    ) {
        this.requestId = requestId;
        this.notebook = notebook;
    }

    /**
     * Embeds the notebook's own toString, which EventBus logs if a listener throws.
     */
    @Override
    public String toString() {
        return String.format("NotebookCreated(requestId=%s, notebook=%s)",
            requestId, notebook
        );
    }
}
