/*
 * Immutable event reporting a finished cell execution with its notebook id, cell id and Result.
 * Event.Type names it notebook.cell.execution.completed.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.notebook.model.Result;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellExecutionCompleted implements Event {

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cellId")
    public final String cellId;

    /**
     * The Result is serialized under the key result, and its toString is embedded in this event's
     * log text.
     */
    @JsonProperty("result")
    public final Result result;

    @JsonCreator
    public NotebookCellExecutionCompleted(
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cellId") String cellId,
        @JsonProperty("result") Result result
    ) {
        this.notebookId = notebookId;
        this.cellId = cellId;
        this.result = result;
    }

    @Override
    public String toString() {
        return String.format("NotebookCellExecutionCompleted(notebookId=%s, cellId=%s, result=%s)",
            notebookId, cellId, result
        );
    }
}
