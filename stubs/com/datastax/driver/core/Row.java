// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.util.Map;

public final class Row {

    private final Map<String, String> columns;

    Row(Map<String, String> columns) {
        this.columns = columns;
    }

    public String getString(String column) {
        if (!columns.containsKey(column)) {
            throw new IllegalArgumentException(column + " is not a column in this row");
        }
        return columns.get(column);
    }
}
