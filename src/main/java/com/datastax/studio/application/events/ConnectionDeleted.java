/*
 * Immutable event recording that a connection was deleted. It holds the request id and identifies
 * the connection by id only, not by its configuration. Event.Type names it connection.deleted.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConnectionDeleted implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("connectionId")
    public final String connectionId;

    @JsonCreator
    public ConnectionDeleted(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("connectionId") String connectionId
    ) {
        this.requestId = requestId;
        this.connectionId = connectionId;
    }

    /**
     * This is the text form used in EventBus error logs, for example
     * ConnectionDeleted(requestId=r1, connectionId=c1).
     */
    @Override
    public String toString() {
        return String.format("ConnectionDeleted(requestId=%s, connectionId=%s)",
            requestId, connectionId
        );
    }
}
