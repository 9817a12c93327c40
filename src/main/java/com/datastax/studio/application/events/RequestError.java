/*
 * An event that pairs the id of a request with the error the request ended in, both read and
 * written as JSON properties by name and both fixed once built.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class RequestError implements Event {

    @JsonProperty("requestId")
    public final String requestId;

    @JsonProperty("error")
    public final Throwable error;

    @JsonCreator
    public RequestError(
        @JsonProperty("requestId") String requestId,
        @JsonProperty("error") Throwable error
    ) {
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public String toString() {
        // String.format renders a null id or null error as "null", so toString works even when a
        // field is missing.
        return String.format("RequestError(requestId=%s, error=%s)",
            requestId, error
        );
    }
}
