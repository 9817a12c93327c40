/*
 * Immutable event marking a cell's execution as cancelled, identified by notebook id and cell id.
 * Unlike the edit events, it carries no request id. Event.Type names it
 * notebook.cell.execution.cancelled, and toString shows both ids.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellExecutionCancelled implements Event {

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cellId")
    public final String cellId;

    @JsonCreator
    public NotebookCellExecutionCancelled(
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cellId") String cellId
    ) {
        this.notebookId = notebookId;
        this.cellId = cellId;
    }

    @Override
    public String toString() {
        return String.format("NotebookCellExecutionCancelled(notebookId=%s, cellId=%s)",
            notebookId, cellId
        );
    }
}
