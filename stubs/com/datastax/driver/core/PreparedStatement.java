// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.util.Objects;

/** Consistency level and tracing are accepted and have no effect: the stand-in runs no CQL. */
public final class PreparedStatement {

    private final String query;

    PreparedStatement(String query) {
        this.query = Objects.requireNonNull(query, "query");
    }

    public PreparedStatement setConsistencyLevel(ConsistencyLevel consistencyLevel) {
        return this;
    }

    public PreparedStatement enableTracing() {
        return this;
    }

    public BoundStatement bind() {
        return new BoundStatement(query);
    }
}
