/*
 * Event carrying the id of a started connection, named connection.started by Event.Type.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The class is not final, but a subclass instance would reach no listeners, because EventBus and
 * Event.Type look up the exact class.
 */
public class ConnectionStarted implements Event {

	@JsonProperty("connectionId")
	public final String connectionId;

	@JsonCreator
	public ConnectionStarted(@JsonProperty("connectionId") String connectionId) {
		this.connectionId = connectionId;
	}

	@Override
	public String toString() {
		return String.format("ConnectionStarted(connectionId=%s)", connectionId);
	}
}
