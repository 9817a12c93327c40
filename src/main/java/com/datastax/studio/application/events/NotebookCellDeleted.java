/*
 * Immutable event naming a removed cell by notebook id and cell id, together with the request id.
 * Only the ids are kept, not the cell's contents. Event.Type names it notebook.cell.deleted.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class NotebookCellDeleted implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("notebookId")
    public final String notebookId;

    @JsonProperty("cellId")
    public final String cellId;

    @JsonCreator
    public NotebookCellDeleted(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("notebookId") String notebookId,
        @JsonProperty("cellId") String cellId
    ) {
        this.requestId = requestId;
        this.notebookId = notebookId;
        this.cellId = cellId;
    }

    /**
     * This is the text form used in EventBus error logs, for example
     * NotebookCellDeleted(requestId=r1, notebookId=n1, cellId=c1).
     */
    @Override
    public String toString() {
        return String.format("NotebookCellDeleted(requestId=%s, notebookId=%s, cellId=%s)",
            requestId, notebookId, cellId
        );
    }
}
