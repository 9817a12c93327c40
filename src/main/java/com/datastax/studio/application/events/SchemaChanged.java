/*
 * Immutable event reporting a new graph schema for one connection, identified by its connection
 * id; Jackson creates it through the annotated constructor.
 */
package com.datastax.studio.application.events;

import com.datastax.studio.application.Event;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.tinkerpop.gremlin.structure.Graph;

public final class SchemaChanged implements Event {

    @JsonProperty("connectionId") public final String connectionId;

    @JsonProperty("schema") public final Graph schema;

    @JsonCreator
    public SchemaChanged(
            @JsonProperty("connectionId") String connectionId,
            @JsonProperty("schema") Graph schema) {
        this.connectionId = connectionId;
        this.schema = schema;
    }

    /**
     * The schema graph is left out of the text, which names only the connection id.
     */
    @Override
    public String toString() {
        return String.format("SchemaChanged(connectionId=%s)", connectionId);
    }
}
