package com.datastax.studio.graph;

import com.datastax.driver.core.Host;
import com.datastax.studio.cassandra.Row;
import com.datastax.studio.cassandra.Session;
import com.datastax.studio.cassandra.SessionListener;
import com.datastax.studio.cassandra.SessionProvider;
import com.datastax.studio.common.ListenersSet;
import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.connections.model.ConnectionConfiguration;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@linkplain StatelessGremlinClient} decorator that tries to connect the underlying client to
 * the DSE analytics master host.
 *
 * When a host joins or leaves the cluster it polls for a current master address and closes the
 * underlying connection and reconnects to the new address if it has changed.
 */
public class AnalyticsMasterDiscoveringGremlinClient implements StatelessGremlinClient {
    /**
     * Port used for every gremlin connection, whether to the analytics master or to a fallback
     * host.
     */
    static final int GREMLIN_PORT = 8182;

    /**
     * Runs on the Cassandra session. The "result" column of its single row holds the Spark master
     * URI, which Util.getMasterAddress parses.
     */
    static final String LOOKUP_STATEMENT = String.join("\n",
            "CALL DseClientTool.getSparkMasterAddress()");

    /**
     * Alias target is graphName.traversalSource, e.g. graph "myGraph" with source "g" gives
     * "myGraph.g".
     */
    private static final String TRAVERSAL_PATH = "%s.%s";

    static final Logger logger = LoggerFactory.getLogger(AnalyticsMasterDiscoveringGremlinClient.class);

    private final int executionTimeoutMs;
    private final String graphName;
    private final StateContext ctx;

    public static StatelessGremlinClientProvider provider(
            SessionProvider sessions,
            ScheduledExecutorService executor,
            GremlinConnector connector
    ) {
        return new AnalyticsMasterDiscoveringGremlinClientProvider(sessions, executor, connector);
    }

    public AnalyticsMasterDiscoveringGremlinClient(
            GremlinConnection client,
            Session session,
            ScheduledExecutorService executor,
            GremlinConnector connector,
            String address,
            ConnectionConfiguration config,
            int executionTimeoutMs
    ) {
        // Starts in Connected without an entry lookup, since the provider has just picked this
        // address.
        this.ctx = new StateContext(new State.Connected(
                address,
                config,
                client,
                session,
                executor,
                connector
        ));
        // Both the gremlin connection and the Cassandra session report to the context, so
        // heartbeat failures and topology events reach whichever state is current.
        client.register(this.ctx);
        session.register(this.ctx);
        this.graphName = config.getGraphName();
        this.executionTimeoutMs = executionTimeoutMs;
    }

    public void register(Listener listener) {
        this.ctx.register(listener);
    }

    @Override
    public CompletableFuture<ResultSet> submitAsync(
            String session,
            String code,
            Map<String, Object> params,
            String traversalSource
    ) {
        return this.ctx.submitAsync(this.buildSessionMessage(session, code, params, traversalSource));
    }

    @Override
    public CompletableFuture<ResultSet> submitAsync(String code, Map<String, Object> params) {
        return this.ctx.submitAsync(this.buildStatelessMessage(code, params));
    }

    @Override
    public boolean graphExists(String name) {
        // Blocks the caller until the server answers and expects exactly one boolean result.
        return this.ctx
                .submitAsync(this.buildSystemMessage(
                        "system.graph(graphName).exists()",
                        Collections.singletonMap("graphName", name)))
                .join()
                .one()
                .getBoolean();
    }

    @Override
    public void createGraph(String name) {
        // Joining both the submit and all() waits for the whole result stream, so the graph exists
        // when this returns.
        this.ctx
                .submitAsync(this.buildSystemMessage(
                        "system.graph(graphName).ifNotExists().create()",
                        Collections.singletonMap("graphName", name)))
                .join()
                .all()
                .join();
    }

    @Override
    public CompletableFuture<Void> closeAsync() {
        return this.ctx.closeAsync();
    }

    private RequestMessage buildSessionMessage(
            String session,
            String code,
            Map<String, Object> params,
            String traversalSource
    ) {
        Map<String, Object> aliases = new HashMap<>();
        // Session requests alias g to the requested traversal source of this graph, e.g. source
        // "a" gives "myGraph.a".
        aliases.put("g", String.format(TRAVERSAL_PATH, this.graphName, traversalSource));

        RequestMessage.Builder msgBuilder = RequestMessage.build("eval")
                .processor("session")
                .addArg("session", session)
                .addArg("manageTransaction", true)
                .addArg("scriptEvaluationTimeout", this.executionTimeoutMs)
                .addArg("gremlin", code)
                .addArg("aliases", aliases);

        // A given map is modified in place with the extra binding. A missing map is replaced, so
        // the keep-globals binding is always sent.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("#jsr223.groovy.engine.keep.globals", "soft");
        msgBuilder.addArg("bindings", params);

        return msgBuilder.create();
    }

    private RequestMessage buildStatelessMessage(
            String code,
            Map<String, Object> params
    ) {
        Map<String, Object> aliases = new HashMap<>();
        // Stateless requests always alias g to the graph's "g" source and carry no session,
        // transaction or timeout arguments.
        aliases.put("g", String.format(TRAVERSAL_PATH, this.graphName, "g"));

        RequestMessage.Builder msgBuilder = RequestMessage.build("eval")
                .addArg("gremlin", code)
                .addArg("aliases", aliases);

        // A null map means no bindings argument at all, rather than an empty one.
        if (params != null) {
            msgBuilder.addArg("bindings", params);
        }

        return msgBuilder.create();
    }

    private RequestMessage buildSystemMessage(String code) {
        return RequestMessage.build("eval")
                .addArg("gremlin", code)
                .create();
    }

    /**
     * System messages carry no aliases, so the code runs without the graph's traversal bound to g.
     */
    private RequestMessage buildSystemMessage(String code, Map<String, Object> params) {
        return RequestMessage.build("eval")
                .addArg("gremlin", code)
                .addArg("bindings", params)
                .create();
    }

    /**
     * The underlying mutable state machine context.
     */
    private static class StateContext implements SessionListener, GremlinConnection.TerminationListener {
        /**
         * Lookups finish on executor threads while host events, requests and close arrive on
         * others. Every change therefore goes through transition.
         */
        private final AtomicReference<State> state = new AtomicReference<>();
        private final ListenersSet<Listener> listeners = new ListenersSet<>();

        public StateContext(State state) {
            this.state.set(state);
            // The state is published before enter runs, so a lookup started from enter finds
            // itself current when it transitions.
            state.enter(this);
        }

        void register(Listener listener) {
            this.listeners.add(listener);
        }

        void disconnected() {
            // A failing listener is logged and skipped, so the remaining listeners are still
            // notified.
            this.listeners.forEach(l -> {
                try {
                    l.onDisconnected();
                }
                catch (Exception e) {
                    logger.error("Unexpected exception when notifying listener {} that connection closed:", l, e);
                }
            });
		}

        @Override
        public void hostUp(Host host) {
            this.state.get().hostUp(this, host);
        }

        @Override
        public void hostDown(Host host) {
            this.state.get().hostDown(this, host);
        }

        @Override
        public void hostFound(Host host) {
            this.state.get().hostFound(this, host);
        }

        @Override
        public void hostLost(Host host) {
            this.state.get().hostLost(this, host);
        }

        @Override
        public void terminated() {
            this.state.get().clientTerminated(this);
        }

        /**
         * Submits gremlin query to the current gremlin client.
         */
        public CompletableFuture<ResultSet> submitAsync(RequestMessage message) {
            return this.state.get().submitAsync(this, message);
        }

        /**
         * Closes the current gremlin client.
         */
        public CompletableFuture<Void> closeAsync() {
            return this.state.get().closeAsync(this);
        }

        /**
         * Compares by identity, so only the current state can replace itself. A Connected whose
         * lookup finishes after a close or another transition fails here and must discard its own
         * new client. enter runs only on success.
         */
        public boolean transition(State prevState, State nextState) {
            if (this.state.compareAndSet(prevState, nextState)) {
                nextState.enter(this);
                return true;
            }
            return false;
        }
    }

    private interface State {
        /**
         * One shared Closed instance, so any Connected can move to it by compare-and-set.
         */
        State CLOSED = new Closed();

        CompletableFuture<ResultSet> submitAsync(StateContext ctx, RequestMessage message);
        CompletableFuture<Void> closeAsync(StateContext ctx);
        void enter(StateContext ctx);
        void hostUp(StateContext ctx, Host host);
        void hostDown(StateContext ctx, Host host);
        void hostFound(StateContext ctx, Host host);
        void hostLost(StateContext ctx, Host host);
        void clientTerminated(StateContext ctx);

        /**
         * Initial and normal operational state. Will ask Cassandra for a master hostname when
         * a host joins or leaves the cluster.
         */
        class Connected implements State {
            protected final String address;
            protected final ConnectionConfiguration config;
            protected final GremlinConnection client;
            protected final Session session;
            protected final ScheduledExecutorService executor;
            protected final GremlinConnector connector;

            /**
             * True when the previous state saw a queued lookup. The new state then runs that
             * lookup as soon as it is entered.
             */
            private final boolean lookupOnEnter;

            // tracks whether a lookup is idle, running, or running with another one queued
            private enum Status { PENDING, RUNNING, QUEUED }
            /**
             * Every Connected has its own status, so a freshly entered state always starts
             * PENDING.
             */
            private final AtomicReference<Status> status = new AtomicReference<Status>(Status.PENDING);

            public Connected(
                    String address,
                    ConnectionConfiguration config,
                    GremlinConnection client,
                    Session session,
                    ScheduledExecutorService executor,
                    GremlinConnector connector,
                    boolean lookupOnEnter
            ) {
                this.address = address;
                this.config = config;
                this.client = client;
                this.session = session;
                this.executor = executor;
                this.connector = connector;
                this.lookupOnEnter = lookupOnEnter;
            }

            public Connected(
                    String address,
                    ConnectionConfiguration config,
                    GremlinConnection client,
                    Session session,
                    ScheduledExecutorService executor,
                    GremlinConnector connector
            ) {
                this(address, config, client, session, executor, connector, false);
            }

            @Override
            public final CompletableFuture<ResultSet> submitAsync(StateContext ctx, RequestMessage message) {
                return this.client.submitAsync(message);
            }

            @Override
            public final CompletableFuture<Void> closeAsync(StateContext ctx) {
                // Only the thread that wins the move to CLOSED closes the client and session. If
                // the state changed first, close is retried on the current state, which throws
                // once that is CLOSED.
                if (ctx.transition(this, State.CLOSED)) {
                    return CompletableFuture.allOf(this.client.closeAsync(), this.session.closeAsync());
                } else {
                    return ctx.closeAsync();
                }
            }

            @Override
            public void enter(StateContext ctx) {
                if (this.lookupOnEnter) {
                    this.clusterTopologyChanged(ctx);
                }
            }

            @Override
            public final void hostUp(StateContext ctx, Host host) {
                // nothing to do
            }

            @Override
            public final void hostDown(StateContext ctx, Host host) {
                // Compared as an IP string, so address must use the same text form as
                // getHostAddress(). Down events for other hosts are ignored.
                if (this.address.equals(host.getAddress().getHostAddress())) {
                    logger.debug("Connected host went down: status down (address={})", this.address);
                    // Only tells listeners. Reconnection waits for a topology event or a later
                    // lookup.
                    this.connectedHostWentDown(ctx);
                }
            }

            @Override
            public final void hostFound(StateContext ctx, Host host) {
                logger.debug("Cluster topology changed: host found (address={})", this.address);
                this.clusterTopologyChanged(ctx);
            }

            @Override
            public final void hostLost(StateContext ctx, Host host) {
                logger.debug("Cluster topology changed: host lost (address={})", this.address);
                this.clusterTopologyChanged(ctx);
            }

            @Override
            public final void clientTerminated(StateContext ctx) {
                logger.debug("Connected host went down: heartbeats failed (address={})", this.address);
                this.connectedHostWentDown(ctx);
            }

            /**
             * Reacts to cluster topology change. Notably, performs lookup for the master only
             * if there is no other lookup already running. If there is, just indicates that it
             * should be rerun once complete.
             */
            private void clusterTopologyChanged(StateContext ctx) {
                // At most one lookup runs per state. Extra events during a lookup collapse into
                // one QUEUED marker, e.g. three hostFound events while running lead to a single
                // rerun.
                if (this.status.compareAndSet(Status.PENDING, Status.RUNNING)) {
                    this.lookupMaster(ctx);
                } else {
                    // Does nothing when already QUEUED.
                    this.status.compareAndSet(Status.RUNNING, Status.QUEUED);
                }
            }

            /**
             * Notifies listeners that current connection was terminated.
             */
            private void connectedHostWentDown(StateContext ctx) {
                ctx.disconnected();
            }

            /**
             * Asks Cassandra for a new master hostname. Uses this new address if the lookup succeeded
             * and the address is different from the one we are already connected to. Without a master,
             * keeps the current host while it is up, or connects to any available host otherwise.
             */
            private void lookupMaster(StateContext ctx) {
                logger.debug("Checking if we should connect to another host (current address={})", this.address);
                this.session
                        .executeAsync(LOOKUP_STATEMENT)
                        .thenApply(Util::getMasterAddress)
                        .exceptionally((Throwable t) -> {
                            logger.warn("Spark master lookup failed unexpectedly, connecting to a random host:", t);
                            return Optional.empty();
                        })
                        .thenAcceptAsync(maybeNewAddress -> {
                            String newAddress;
                            GremlinConnection newClient;
                            // False only when the current client is reused, so the connection the
                            // new state holds is never closed.
                            boolean close = true;
                            if (maybeNewAddress.isPresent()) {
                                newAddress = maybeNewAddress.get();

                                // No new state is created here, so this state's own status must be
                                // reset. A queued change reruns the lookup on this same state.
                                if (this.address.equals(newAddress)) {
                                    // If the old address is equal to the new master address:
                                    // Do not update anything, return PENDING status and check for a queued retry.
                                    if (this.status.compareAndSet(Status.RUNNING, Status.PENDING) == false) {
                                        if (this.status.compareAndSet(Status.QUEUED, Status.RUNNING)) {
                                            // Retry lookup if another one was queued while this one was running.
                                            logger.debug("The analytics master host hasn't changed, retrying because topology changed");
                                            this.lookupMaster(ctx);
                                            return;
                                        }
                                    }
                                    logger.debug("The analytics master host hasn't changed");
                                    return;
                                } else {
                                    // If the old address is not equal to the new master address:
                                    // Connect to the master, leave status as RUNNING, continue on to handle queued retry.
                                    logger.debug("The new analytics master host is at {}, connecting", newAddress);
                                    // A throw here reaches the final exceptionally handler. The
                                    // status is reset or the lookup rerun, and the current client
                                    // is kept.
                                    newClient = this.connector.connect(newAddress, GREMLIN_PORT, this.config);
                                    // Registered before the transition, so a termination of the
                                    // new client already reaches the context.
                                    newClient.register(ctx);
                                    logger.debug("Connected to the analytics master host (address={})", newAddress);
                                }
                            } else {
                                // If no master address was found:
                                // Keep the client if we're already pointing to a non-master host that's still up or
                                // try connecting to all hosts otherwise.
                                if (this.session.isHostUp(this.address)) {
                                    // Leave client as is
                                    // Set the new address to the old address
                                    // Set close to false
                                    logger.debug("No analytics master host was found and current host is still up");
                                    // The new Connected shares this connection, which stays
                                    // registered with the context.
                                    newClient = this.client;
                                    newAddress = this.address;
                                    close = false;
                                } else {
                                    // Get new client and address
                                    ConnectionResult result;
                                    try {
                                        // Throws a StudioError when no host accepts a connection.
                                        result = Util.connectToAny(this.connector, this.session.hosts(), GREMLIN_PORT, this.config);
                                    } catch (Throwable t) {
                                        logger.debug("No analytics master host was found and unable to connect to any hosts", t);
                                        // Listeners learn of the disconnect, but the current state
                                        // and its client stay in place.
                                        ctx.disconnected();
                                        // ends the lookup, so that the status is reset and a queued lookup runs
                                        throw new CompletionException(t);
                                    }
                                    newAddress = result.address;
                                    newClient = result.connection;
                                    newClient.register(ctx);
                                    logger.debug("No analytics master host was found and current host is down, connected to {}", newAddress);
                                }
                                logger.debug("Connected to a non-master host (address={})", newAddress);
                            }

                            // Determine if there is a queued lookup and update state context
                            final boolean shouldCheckQueuedRetry = this.status.get() == Status.QUEUED;

                            // If we are able to update the context's state to the new state:
                            // From this point we assume our client is subscribed to the context and we are not.
                            if (ctx.transition(this, new State.Connected(
                                    newAddress,
                                    this.config,
                                    newClient,
                                    this.session,
                                    this.executor,
                                    this.connector,
                                    shouldCheckQueuedRetry))) {
                                // Close the old when the new client has succeeded only if the new client is different than the old client.
                                if (close) {
                                    // Runs only after the new state is current. This old state's
                                    // status is left as it is, because the new state carries any
                                    // queued lookup through lookupOnEnter.
                                    this.client.closeAsync();
                                }
                            } else {
                                // close new client if the transition failed
                                // leave old client as is
                                newClient.closeAsync();
                            }
                        }, this.executor)
                        .exceptionally(t -> {
                            // Catches every failure in the chain, including the rethrown
                            // connectToAny error. Like the same-address branch, it resets to
                            // PENDING or reruns a queued lookup.
                            if (this.status.compareAndSet(Status.RUNNING, Status.PENDING) == false) {
                                if (this.status.compareAndSet(Status.QUEUED, Status.RUNNING)) {
                                    logger.debug("Unable to perform a master lookup, retrying because topology changed", t);
                                    this.lookupMaster(ctx);
                                    return null;
                                }
                            }
                            logger.debug("Unable to perform a master lookup, skipping", t);
                            return null;
                        });
            }
        }

        /**
         * Closed state that prohibits any further state changes and forbids requests.
         */
        class Closed implements State {
            @Override
            public CompletableFuture<ResultSet> submitAsync(StateContext ctx, RequestMessage message)
            {
                // Both requests and a second close throw, so closeAsync can be called only once.
                throw new IllegalStateException("Client is closed");
            }

            @Override
            public CompletableFuture<Void> closeAsync(StateContext ctx) {
                throw new IllegalStateException("Client is closed");
            }

            @Override
            public void enter(StateContext ctx) {
                // no-op
            }

            @Override
            public void hostUp(StateContext ctx, Host host) {
                // no-op
            }

            @Override
            public void hostDown(StateContext ctx, Host host) {
                // no-op
            }

            @Override
            public void hostFound(StateContext ctx, Host host) {
                // no-op
            }

            @Override
            public void hostLost(StateContext ctx, Host host) {
                // no-op
            }

            @Override
            public final void clientTerminated(StateContext ctx) {
                // no-op
            }
        }
    }

    static class Util {
        /**
         * Given a row containing Spark master address URI, returns an {@link Optional}
         * containing a host part of the URI or an empty optional if the URI is absent
         * or empty.
         */
        public static Optional<String> getMasterAddress(com.datastax.studio.cassandra.ResultSet rows) {
            // A missing row and an empty result both mean "no master", and callers then fall back
            // to any host.
            Optional<Row> row = rows.one();
            if (!row.isPresent()) {
                logger.warn("Analytics master lookup RCP call returned no results");
                return Optional.empty();
            }

            Optional<String> sparkMasterUri = row.get().getString("result");
            if (!sparkMasterUri.isPresent() || sparkMasterUri.get().isEmpty()) {
                // This is valid, the analytics cluster is just not set up, no need to spam
                // the logs with the warning.
                logger.debug("Analytics master hasn't been configured");
                return Optional.empty();
            }

            // Only the host is kept; the Spark port is dropped and GREMLIN_PORT is used instead. A
            // malformed URI throws, and the callers' exceptionally handlers treat that as no
            // master.
            return Optional.of(URI.create(sparkMasterUri.get()).getHost()); // spark://127.0.0.1:7077 -> 127.0.0.1
        }

        /**
         * Connects to a random host among the provided ones. If the given connection fails, iterates
         * over the whole set of hosts and returns the first successful one. If all attempts fail,
         * throws an exception.
         */
        public static ConnectionResult connectToAny(GremlinConnector connector, List<String> addresses, int port, ConnectionConfiguration config) {
            // Keyed by address, so a duplicate address keeps only its last error.
            Map<String, Throwable> errors = new HashMap<>();
            // Shuffles the given list in place to spread connections across hosts. The list must
            // be mutable.
            Collections.shuffle(addresses);

            for (String address : addresses) {
                try {
                    GremlinConnection connection = connector.connect(address, port, config);
                    return new ConnectionResult(address, connection);
                } catch (Throwable t) {
                    errors.put(address, t);
                }
            }

            // Empty only when no addresses were given, i.e. the session knows no hosts.
            if (errors.isEmpty()) {
                throw StudioError.gatewayTimeout(
                    String.join(
                        "\n",
                        "All DSE gremlin server hosts are currently down or don't have the 'graph' workload set.",
                        "Please, make sure that hosts are available and have the 'graph' workload and retry."
                    )
                );
            } else {
                StringBuilder builder = new StringBuilder(
                        "Unable to connect to gremlin server on the following ip addresses and ports:\n"
                );

                for (Map.Entry<String, Throwable> entry : errors.entrySet()) {
                    // StudioError failures from connect are reported as timeouts. Other errors
                    // show their own message.
                    if (entry.getValue() instanceof StudioError) {
                        builder.append(String.format("  (%s:%d) - Connection timeout\n", entry.getKey(), port));
                    }
                    else {
                        builder.append(String.format("  (%s:%d) - %s\n", entry.getKey(), port, entry.getValue().getMessage()));
                    }
                }

                builder.append(
                    "Connection timeouts are likely a result of "
                    + "the server not listening for connections on attempted addresses and ports.\n");
                builder.append("To mitigate this issue:\n");
                builder.append("    Make sure servers are running DSE graph (have a 'graph' workload).\n");
                builder.append("    Try setting the rpc_address to 0.0.0.0 in dse.yaml.");

                throw StudioError.gatewayTimeout(builder.toString());
            }
        }
    }

    /**
     * A simple data object that is used to indicate what address in the set
     * of addresses provided to {@link Util#connectToAny(GremlinConnector, List, int, ConnectionConfiguration)}
     * was connected to, together with the resulting connection.
     */
    static class ConnectionResult {
        public final String address;
        public final GremlinConnection connection;

        public ConnectionResult(String address, GremlinConnection connection) {
            this.address = address;
            this.connection = connection;
        }
    }

    public interface Listener {
        void onDisconnected();
    }
}
