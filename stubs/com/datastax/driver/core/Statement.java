// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

/** Consistency level and tracing are accepted and have no effect: the stand-in runs no CQL. */
public abstract class Statement {

    Statement() {}

    abstract String getQueryString();

    public Statement setConsistencyLevel(ConsistencyLevel consistencyLevel) {
        return this;
    }

    public Statement enableTracing() {
        return this;
    }
}
