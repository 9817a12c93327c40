// Stand-in for the DataStax Java driver, written for this project: it stands in for a
// DSE (Cassandra) cluster, which cannot be had here. Only what the project calls is present.

package com.datastax.driver.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers the one statement the product sends, the analytics master lookup, with one row
 * whose "result" column is the system property {@value #SPARK_MASTER_PROPERTY} ("" when
 * unset: no analytics master). Any other statement fails: the stand-in runs no CQL.
 * Statements run at once, in the calling thread.
 */
public final class Session {

    static final String SPARK_MASTER_LOOKUP = "CALL DseClientTool.getSparkMasterAddress()";
    static final String SPARK_MASTER_PROPERTY = "dse.sparkMasterAddress";

    private final Cluster cluster;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final State state = new State();
    private volatile boolean closed;

    Session(Cluster cluster) {
        this.cluster = cluster;
    }

    public ResultSetFuture executeAsync(String query) {
        return executeAsync(new SimpleStatement(query));
    }

    public ResultSetFuture executeAsync(Statement statement) {
        try {
            return ResultSetFuture.succeeded(execute(statement));
        } catch (RuntimeException e) {
            return ResultSetFuture.failed(e);
        }
    }

    public ResultSet execute(Statement statement) {
        if (closed || cluster.isClosed()) {
            throw new IllegalStateException("Session is closed");
        }
        inFlight.incrementAndGet();
        try {
            String query = statement.getQueryString().trim();
            if (!query.equals(SPARK_MASTER_LOOKUP)) {
                throw new UnsupportedOperationException(
                        "The stand-in for the DataStax driver runs no CQL: " + query);
            }
            String master = System.getProperty(SPARK_MASTER_PROPERTY, "");
            return new ResultSet(Collections.singletonList(new Row(Map.of("result", master))));
        } finally {
            inFlight.decrementAndGet();
        }
    }

    public PreparedStatement prepare(String query) {
        return new PreparedStatement(query);
    }

    public void close() {
        closed = true;
    }

    public State getState() {
        return state;
    }

    public final class State {

        private State() {}

        /** The cluster's hosts while the session and its cluster are open, else none. */
        public Collection<Host> getConnectedHosts() {
            if (closed || cluster.isClosed()) {
                return Collections.emptyList();
            }
            return cluster.getMetadata().getAllHosts();
        }

        /** The statements this session is running, counted on each connected host. */
        public int getInFlightQueries(Host host) {
            // Every host reports the session's whole count; the real driver counts requests on
            // each host's own connections.
            return getConnectedHosts().contains(host) ? inFlight.get() : 0;
        }
    }
}
