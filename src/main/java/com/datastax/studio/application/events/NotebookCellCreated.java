/*
 * Immutable event for a cell added to a notebook. It carries the request id, the notebook id, the
 * new cell and the cell's position. Event.Type names it notebook.cell.created.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.notebook.model.NotebookCell;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellCreated implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cell")
    public final NotebookCell cell;

    /**
     * A primitive int, so unlike the nullable Integer in NotebookCellUpdated it always holds a
     * number, which toString prints through %d.
     */
    @JsonProperty("position")
    public final int position;

    @JsonCreator
    public NotebookCellCreated(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cell") NotebookCell cell,
        @JsonProperty("position") int position
    ) {
        this.requestId = requestId;
        this.notebookId = notebookId;
        this.cell = cell;
        this.position = position;
    }

    @Override
    public String toString() {
        return String.format("NotebookCellCreated(requestId=%s, notebookId=%s, cell=%s, position=%d)",
            requestId, notebookId, cell, position
        );
    }
}
