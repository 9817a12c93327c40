package com.datastax.studio.connections;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.exceptions.TraceRetrievalException;
import com.datastax.studio.connections.model.ConnectionConfiguration;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps one lazily opened Cluster per configuration. Each execute opens and closes its own
 * session, and listeners hear of open, close and host state changes.
 */
public class CassandraConnection {

    private static final Logger logger = LogManager.getLogger(CassandraConnection.class);

    private ConnectionConfiguration config;

    private static final ConsistencyLevel DEFAULT_CONSISTENCY_LEVEL = ConsistencyLevel.ONE;
    /**
     * Starts at construction, so a never-used connection ages from its creation.
     */
    private final AtomicLong lastActiveTime = new AtomicLong(System.currentTimeMillis());

    /**
     * A concurrent set, so listeners can be added while driver threads fire events.
     */
    private Set<ConnectionStateListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private CassandraClusterBuilder clusterBuilder = new CassandraClusterBuilder();
    private Cluster cluster;
    private Session session;
    /**
     * The same instance is registered and unregistered, so unregister removes exactly what connect
     * added.
     */
    final private DriverListener driverListener = new DriverListener();

    /**
     * Class constructor.
     */
    public CassandraConnection(final ConnectionConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Cannot provide null ConnectionConfiguration");
        }
        this.config = configuration;
    }

    /**
     * @return the last time when the connection was in use
     */
    public Long lastTimeActive() {
        return lastActiveTime.get();
    }


    /**
     * @return true if at least one of the session's connected hosts has inflight requests.
     */
    public boolean isActive() {
        // Needs an open connection; session is null before open() and after close().
        return isActive(session);
    }

    boolean isActive(Session session) {
        Collection<Host> connectedHosts = session.getState().getConnectedHosts();
        for (Host connectedHost : connectedHosts) {
            // Finding in-flight queries also refreshes the last-active time.
            if (session.getState().getInFlightQueries(connectedHost) > 0) {
                updateLastActiveTime();
                return true;
            }
        }
        return false;
    }

    void updateLastActiveTime() {
        lastActiveTime.set(System.currentTimeMillis());
    }

    /**
     * @return if there is at least one host that is connected
     */
    public boolean isAlive() {
        return isAlive(session);
    }

    boolean isAlive(Session session) {
        // Same precondition as isActive: session must be set.
        return session.getState().getConnectedHosts().size() > 0;
    }

    /**
     * @return true if a connection session is actively opened by the Cassandra connection instance
     */
    public boolean isOpen() {
        // Open state is tracked by the cluster field alone.
        return (cluster != null);
    }

    /**
     * @return true if the Cassandra connection is closed
     */
    public boolean isClosed() {
        return (cluster == null);
    }

    /**
     * Opens the connection to Cassandra if it isn't already open
     */
    public void open() throws Exception {
        // getSession reaches this while holding the instance lock.
        if (isOpen()) {
            return;
        }
        openConnection(clusterBuilder);

    }

    void openConnection(CassandraClusterBuilder clusterBuilder) throws Exception {
        try {
            // Build the cluster from the connection configuration
            cluster = clusterBuilder.buildClusterFromConfig(config);
            connect(cluster);
            updateLastActiveTime();

        } catch (Exception exception) {
            logger.error("Error opening connection", exception);
            throw exception;
        } finally {
            // Listeners are notified on both success and failure.
            fireConnectionChanged();
        }
    }

    /**
     * Closes the connection if opened
     */
    public synchronized void close() {
        // Repeated calls do nothing once closed.
        if (isClosed()) {
            return;
        }
        try {
            disconnect(cluster, session);
        } finally {
            // The fields are cleared even if disconnect throws, so the next getSession reopens.
            cluster = null;
            session = null;
        }
    }

    void disconnect(Cluster cluster, Session session) {
        if (cluster == null) {
            return;
        }
        try {
            // The listener is removed before shutdown. Host events from closing do not reach it,
            // and listeners get one notification from the finally.
            cluster.unregister(driverListener);
            if (session != null) {
                session.close();
            }
            cluster.close();
        } finally {
            fireConnectionChanged();
        }
    }


    /**
     * tests the connection and close it immediately
     */
    public void test() throws Exception {
        // Uses a separate Cluster that never touches the fields and is always closed.
        Cluster cluster = null;
        try {
            // build the Cluster's instance with the current configuration settings
            cluster = clusterBuilder.buildClusterFromConfig(config);
            // just connect via this cluster object
            Session session = cluster.connect();
            session.close();
            updateLastActiveTime();
        } catch (Exception exception) {
            logger.error("Error testing connection", exception);
            throw exception;
        } finally {
            if (cluster != null) {
                cluster.close();
            }
        }
    }

    /**
     * Opens a session through the given cluster and registers the driver listener on it
     *
     * @param cluster the cluster to connect through
     */

    private void connect(final Cluster cluster) {
        this.session = cluster.connect();
        this.cluster = cluster;
        // The listener is registered only after connect succeeds.
        this.cluster.register(driverListener);
    }


    /**
     * Fire event that indicates a change in the connection to the ring
     */
    public synchronized void fireConnectionChanged() {
        // Runs listeners on the calling thread while holding this instance's lock. It is called
        // from open, close and driver host events.
        listeners.forEach(listener -> {
            listener.connectionChanged(this);
        });
    }

    /**
     * Uses consistency ONE.
     */
    public ResultSet execute(Collection<String> queries, String defaultKeySpaceName, boolean tracingEnabled) {
        return execute(queries, defaultKeySpaceName, tracingEnabled, DEFAULT_CONSISTENCY_LEVEL);
    }

    /**
     * Main method that executes CQL scripts against Cassandra
     *
     * @param queries          script that are executed one by one
     * @param defaultKeySpaceName keyspace the session connects to, if not empty
     * @return a ResultSet holding the output of the last statement
     */
    public ResultSet execute(Collection<String> queries, String defaultKeySpaceName, boolean tracingEnabled, ConsistencyLevel consistencyLevel) {
        // Marked active at both start and end, so a long script keeps the connection looking in
        // use.
        updateLastActiveTime();
        Session session = null;
        ResultSet resultSet = null;
        // Holds the statement being run so the error log can name it; it stays empty if the
        // failure comes before the first statement.
        String query = "";
        try {
            // A fresh session per call, closed in the finally; the cluster is opened on demand.
            session = getSession(defaultKeySpaceName);
            Iterator<String> iterator = queries.iterator();
            while (iterator.hasNext()) {
                query = iterator.next();
                Statement stmt = new SimpleStatement(query);
                stmt.setConsistencyLevel(consistencyLevel);

                // Only the last statement is traced, and only its result set is returned. An empty
                // collection returns null.
                if (tracingEnabled && !iterator.hasNext()) {
                    stmt.enableTracing();
                }

                resultSet = session.execute(stmt);
                if (tracingEnabled && !iterator.hasNext()) {
                    try {
                        // Fetches the trace now. A retrieval failure is logged only, and the
                        // result is still returned.
                        resultSet.getExecutionInfo().getQueryTrace().getEvents();
                    } catch (TraceRetrievalException tre) {
                        //TODO: send a message to redux containing exception and diagnostics information in practical terms
                        logger.error(tre.toString(), this.getClass().getCanonicalName(), new Object() {
                        }.getClass().getEnclosingMethod().getName());
                        if (tre.getCause() != null) {
                            logger.error(tre.getCause().toString(), this.getClass().getCanonicalName(), new Object() {
                            }.getClass().getEnclosingMethod().getName());
                        }
                    }
                }
            }

            updateLastActiveTime();

            return resultSet;

        } catch (Exception e) {
            //TODO: send a message to redux containing exception and diagnostics information in practical terms
            logger.error(String.format("%s\n%s", query, e.toString()),
                    this.getClass().getCanonicalName(),
                    new Object() {
                    }.getClass().getEnclosingMethod().getName());
            // Checked exceptions are wrapped; runtime exceptions are rethrown unchanged.
            if (!(e instanceof RuntimeException)) {
                throw new RuntimeException(e);
            }
            throw (RuntimeException) e;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }


    /**
     * Runs serialQueries in order as prepared statements, skipping them if null. It then runs
     * selectStmt and returns only its result.
     */
    public ResultSet execute(Collection<String> serialQueries, String selectStmt, String defaultKeySpaceName,
                             boolean tracingEnabled, ConsistencyLevel consistencyLevel) {

        updateLastActiveTime();
        Session session = null;
        String currentQuery = null;
        try {
            session = getSession(defaultKeySpaceName);
            if (serialQueries != null) {
                for (String query : serialQueries) {
                    currentQuery = query;
                    PreparedStatement statement = session.prepare(query);
                    statement.setConsistencyLevel(consistencyLevel);
                    session.execute(statement.bind());
                }
            }

            currentQuery = selectStmt;
            // TODO: optimize all of this.
            PreparedStatement statement = session.prepare(selectStmt);
            statement.setConsistencyLevel(consistencyLevel);
            statement.setConsistencyLevel(consistencyLevel);
            if (tracingEnabled) {
                statement.enableTracing();
            }
            ResultSetFuture selectResultSetFuture = session.executeAsync(statement.bind());

            // Blocks until done, so the call stays synchronous; failures end up wrapped below.
            ResultSet selectResultSet = selectResultSetFuture.get();
            if (tracingEnabled) {
                try {
                    selectResultSet.getExecutionInfo().getQueryTrace().getEvents();
                } catch (TraceRetrievalException tre) {
                    //TODO: send a message to redux containing exception and diagnostics information in practical terms
                    logger.error(tre.toString(), this.getClass().getCanonicalName(), new Object() {
                    }.getClass().getEnclosingMethod().getName());
                    if (tre.getCause() != null) {
                        logger.error(tre.getCause().toString(), this.getClass().getCanonicalName(), new Object() {
                        }.getClass().getEnclosingMethod().getName());
                    }
                }
            }

            updateLastActiveTime();
            return selectResultSet;

        } catch (Exception exception) {
            //TODO: send a message to redux containing exception and diagnostics information in practical terms
            logger.error(String.format("%s\n%s", currentQuery, exception.toString()),
                    this.getClass().getCanonicalName(),
                    new Object() {
                    }.getClass().getEnclosingMethod().getName());
            // Every exception is wrapped here, runtime ones included, unlike the other overload.
            throw new RuntimeException(exception);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Synchronized so concurrent first calls open the cluster only once. An empty keyspace name
     * gives a session with no keyspace.
     */
    private synchronized Session getSession(String defaultKeySpaceName) throws Exception {
        Session session = null;
        if (isClosed()) {
            open();
        }
        if (StringUtils.isNotEmpty(defaultKeySpaceName)) {
            session = cluster.connect(defaultKeySpaceName);
        } else {
            session = cluster.connect();
        }
        return session;
    }

    public ConnectionConfiguration getConfiguration() {
        return this.config;
    }

    public void addListener(ConnectionStateListener listener) {
        listeners.add(listener);
    }

    /**
     * Every host change maps to the same generic notification; register and unregister events are
     * ignored.
     */
    private class DriverListener implements Host.StateListener {

        public void onAdd(Host host) {
            fireConnectionChanged();
        }

        public void onRemove(Host host) {
            fireConnectionChanged();
        }

        public void onUp(Host host) {
            fireConnectionChanged();
        }

        public void onDown(Host host) {
            fireConnectionChanged();
        }

        public void onRegister(Cluster cluster) {
        }

        public void onUnregister(Cluster cluster) {
        }
    }
}
