/*
 * Immutable event pairing a connection id with the Throwable that made it fail. Event.Type names
 * it connection.error, and toString embeds the Throwable's own text.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConnectionError implements Event {

    @JsonProperty("connectionId")
    public final String connectionId;

    @JsonProperty("error")
    public final Throwable error;

    /**
     * The parameter is called reason, but it is stored in error and bound to the JSON property
     * error.
     */
    @JsonCreator
    public ConnectionError(
        @JsonProperty("connectionId") String connectionId,
        @JsonProperty("error") Throwable reason
    ) {
        this.connectionId = connectionId;
        this.error = reason;
    }

    @Override
    public String toString() {
        return String.format("ConnectionError(connectionId=%s, error=%s)",
            connectionId, error
        );
    }
}
