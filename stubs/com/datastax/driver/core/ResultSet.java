// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ResultSet {

    private final Iterator<Row> rows;
    private final ExecutionInfo executionInfo = new ExecutionInfo();

    ResultSet(List<Row> rows) {
        this.rows = rows.iterator();
    }

    /** The next row, or null when there are no more rows. */
    public Row one() {
        return rows.hasNext() ? rows.next() : null;
    }

    public ExecutionInfo getExecutionInfo() {
        return executionInfo;
    }

    public static final class ExecutionInfo {

        private final QueryTrace queryTrace = new QueryTrace();

        private ExecutionInfo() {}

        public QueryTrace getQueryTrace() {
            // Never null here; the real driver gives null without tracing.
            return queryTrace;
        }
    }

    /** Tracing is not recorded by the stand-in, so a trace has no events. */
    public static final class QueryTrace {

        private QueryTrace() {}

        public List<String> getEvents() {
            return Collections.emptyList();
        }
    }
}
