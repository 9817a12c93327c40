/*
 * Immutable event carrying the id of an opened connection; Event.Type names it connection.opened.
 * toString gives the text that EventBus logs when a listener fails.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class ConnectionOpened implements Event {

    @JsonProperty("connectionId")
    public final String connectionId;

    @JsonCreator
    public ConnectionOpened(
        @JsonProperty("connectionId") String connectionId
    ) {
        this.connectionId = connectionId;
    }

    @Override
    public String toString() {
        return String.format("ConnectionOpened(connectionId=%s)",
            connectionId
        );
    }
}
