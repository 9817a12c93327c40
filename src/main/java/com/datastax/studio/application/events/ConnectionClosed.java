/*
 * Immutable event carrying only the id of a closed connection. Event.Type maps it to
 * CONNECTION_CLOSED, which is named connection.closed on the wire.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConnectionClosed implements Event {

    @JsonProperty("connectionId")
    public final String connectionId;

    @JsonCreator
    public ConnectionClosed(
        @JsonProperty("connectionId") String connectionId
    ) {
        this.connectionId = connectionId;
    }

    /**
     * This text appears when EventBus logs a listener failure.
     */
    @Override
    public String toString() {
        return String.format("ConnectionClosed(connectionId=%s)",
            connectionId
        );
    }
}
