/*
 * Immutable event recording that a cell moved within a notebook. It carries the request id, the
 * notebook id, the cell id and the position the cell moved to. Event.Type names it
 * notebook.cell.moved.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellMoved implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cellId")
    public final String cellId;

    /**
     * The target position as a primitive int. The cell is named by id alone, so listeners do not
     * receive its contents.
     */
    @JsonProperty("position")
    public final int position;

    @JsonCreator
    public NotebookCellMoved(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cellId") String cellId,
        @JsonProperty("position") int position
    ) {
        this.requestId = requestId;
        this.notebookId = notebookId;
        this.cellId = cellId;
        this.position = position;
    }

    @Override
    public String toString() {
        return String.format("NotebookCellMoved(requestId=%s, notebookId=%s, cellId=%s, position=%d)",
            requestId, notebookId, cellId, position
        );
    }
}
