/*
 * Event carrying a notebook together with the id of the request it relates to. Jackson builds it
 * through the annotated constructor. Both fields are public finals, so an instance is not changed
 * after construction.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.notebook.model.Notebook;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NotebookUpdated implements Event {

    @JsonProperty("requestId") public final String requestId;

    @JsonProperty("notebook") public final Notebook notebook;

    /**
     * Jackson uses this constructor when deserializing, matching JSON keys to parameters by the
     * annotated property names.
     */
    @JsonCreator
    public NotebookUpdated(
            @JsonProperty("requestId") String requestId,
            @JsonProperty("notebook") Notebook notebook) {
        this.requestId = requestId;
        this.notebook = notebook;
    }

    @Override
    public String toString() {
        return String.format("NotebookUpdated(requestId=%s, notebook=%s)", requestId, notebook);
    }
}
