/*
 * Immutable event reporting that a cell's execution failed, holding the notebook id, the cell id
 * and the Throwable. Event.Type names it notebook.cell.execution.failed.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellExecutionFailed implements Event {

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cellId")
    public final String cellId;

    /**
     * The whole Throwable is kept and serialized under the JSON key error, and toString shows the
     * Throwable's own toString.
     */
    @JsonProperty("error")
    public final Throwable error;

    @JsonCreator
    public NotebookCellExecutionFailed(
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cellId") String cellId,
        @JsonProperty("error") Throwable error
    ) {
        this.notebookId = notebookId;
        this.cellId = cellId;
        this.error = error;
    }

    @Override
    public String toString() {
        return String.format("NotebookCellExecutionFailed(notebookId=%s, cellId=%s, error=%s)",
            notebookId, cellId, error
        );
    }
}
