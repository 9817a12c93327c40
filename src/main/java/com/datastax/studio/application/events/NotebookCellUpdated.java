/*
 * Immutable event carrying an edited cell with its request id, its notebook id and an optional
 * position. Event.Type names it notebook.cell.updated, and Jackson builds it through the annotated
 * constructor.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.notebook.model.NotebookCell;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellUpdated implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cell")
    public final NotebookCell cell;

    /**
     * A boxed Integer, so it may be null, for example when the JSON has no position. toString's %d
     * then prints null rather than throwing.
     */
    @JsonProperty("position")
    public final Integer position;

    @JsonCreator
    public NotebookCellUpdated(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cell") NotebookCell cell,
        @JsonProperty("position") Integer position
    ) {
        this.requestId = requestId;
        this.notebookId = notebookId;
        this.cell = cell;
        this.position = position;
    }

    @Override
    public String toString() {
        return String.format("NotebookCellUpdated(requestId=%s, notebookId=%s, cell=%s, position=%d)",
            requestId, notebookId, cell, position
        );
    }
}
