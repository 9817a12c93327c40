/*
 * Immutable event holding the request id and the updated configuration of a connection. Event.Type
 * names it connection.updated, and both fields appear in its log text.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConnectionUpdated implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("connection")
    public final ConnectionConfiguration connection;

    /**
     * The configuration parameter is stored in the field connection, and both reading and writing
     * use the JSON key connection.
     */
    @JsonCreator
    public ConnectionUpdated(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("connection") ConnectionConfiguration configuration
    ) {
        this.requestId = requestId;
        this.connection = configuration;
    }

    @Override
    public String toString() {
        return String.format("ConnectionUpdated(requestId=%s, connection=%s)",
            requestId, connection
        );
    }
}
