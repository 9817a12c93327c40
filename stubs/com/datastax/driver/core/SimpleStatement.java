// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.util.Objects;

public class SimpleStatement extends Statement {

    private final String query;

    public SimpleStatement(String query) {
        this.query = Objects.requireNonNull(query, "query");
    }

    @Override
    String getQueryString() {
        return query;
    }
}
