/*
 * Immutable event holding the request id and the full configuration of a newly created connection.
 * Jackson builds it through the annotated constructor, and Event.Type names it connection.created.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConnectionCreated implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    /**
     * Holds the configuration object itself, so the configuration's toString appears in this
     * event's toString.
     */
    @JsonProperty("connection")
    public final ConnectionConfiguration connection;

    @JsonCreator
    public ConnectionCreated(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("connection") ConnectionConfiguration connection
    ) {
        this.requestId = requestId;
        this.connection = connection;
    }

    @Override
    public String toString() {
        return String.format("ConnectionCreated(requestId=%s, connection=%s)",
            requestId, connection
        );
    }
}
