/*
 * Builds a client for a connection configuration by opening a Cassandra session, asking it for the
 * Spark master address, then opening a Gremlin connection on GREMLIN_PORT. It connects to that
 * master, or to any reachable session host when the lookup returns nothing or fails. The connect
 * step runs on the injected executor. The session, connection, executor and connector are then
 * handed to the new client, which keeps using them for later reconnections.
 */
package com.datastax.studio.graph;

import com.datastax.studio.cassandra.SessionProvider;
import com.datastax.studio.connections.model.ConnectionConfiguration;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Singleton
@Component
public class AnalyticsMasterDiscoveringGremlinClientProvider implements StatelessGremlinClientProvider
{
    private final SessionProvider sessions;
    private final ScheduledExecutorService executor;
    private final GremlinConnector connector;

    /**
     * Passed to each created client, which sends it as scriptEvaluationTimeout on
     * session-processor messages.
     */
    @Value("${executionTimeoutMs}")
    private int EXECUTION_TIMEOUT_MS = 0;

    /**
     * @param sessions A connection provider to get Cassandra connections from.
     * @param executor An executor to run connection and master lookup tasks on.
     * @param connector Gremlin server connection factory.
     */
    @Inject
    public AnalyticsMasterDiscoveringGremlinClientProvider(
            SessionProvider sessions,
            ScheduledExecutorService executor,
            GremlinConnector connector
    )
    {
        this.sessions = sessions;
        this.executor = executor;
        this.connector = connector;
    }

    @Override
    public CompletableFuture<StatelessGremlinClient> createAsync(ConnectionConfiguration config)
    {
        // thenCompose makes the returned future complete only after session creation, lookup and
        // connect all finish; a failed session creation skips every later step.
        return this.sessions.createAsync(config)
                .thenCompose(
                    session -> session
                            .executeAsync(AnalyticsMasterDiscoveringGremlinClient.LOOKUP_STATEMENT)
                            .thenApply(AnalyticsMasterDiscoveringGremlinClient.Util::getMasterAddress)
                            .exceptionally((Throwable t) -> {
                                // A failed lookup is mapped to an empty Optional, so creation
                                // falls back to connectToAny instead of failing.
                                AnalyticsMasterDiscoveringGremlinClient.logger.warn("Spark master lookup failed unexpectedly, connecting to a random host:", t);
                                return Optional.empty();
                            })
                            .thenApplyAsync(
                                maybeAddress -> {
                                    GremlinConnection client;
                                    String address;
                                    try {
                                        // When a master address is known, only that host is tried;
                                        // if connecting to it throws, control goes straight to the
                                        // catch below.
                                        if (maybeAddress.isPresent()) {
                                            address = maybeAddress.get();
                                            client = this.connector.connect(
                                                    address,
                                                    AnalyticsMasterDiscoveringGremlinClient.GREMLIN_PORT,
                                                    config
                                            );
                                            AnalyticsMasterDiscoveringGremlinClient.logger.debug("Connected to the analytics master host (address={})", address);
                                        } else {
                                            // connectToAny shuffles session.hosts(), returns the
                                            // first host that accepts, and throws a
                                            // gateway-timeout StudioError listing each host's
                                            // failure if none does.
                                            AnalyticsMasterDiscoveringGremlinClient.ConnectionResult result =
                                                    AnalyticsMasterDiscoveringGremlinClient.Util.connectToAny(
                                                            this.connector,
                                                            session.hosts(),
                                                            AnalyticsMasterDiscoveringGremlinClient.GREMLIN_PORT,
                                                            config
                                                    );
                                            address = result.address;
                                            client = result.connection;
                                            AnalyticsMasterDiscoveringGremlinClient.logger.debug("Connected to a non-master host (address={})", address);
                                        }
                                    } catch (Throwable t) {
                                        // No client will own the session on this path, so it is
                                        // closed here; the rethrow completes the returned future
                                        // exceptionally.
                                        session.closeAsync();
                                        throw t;
                                    }

                                    // The constructor registers its state context with both the
                                    // connection and the session, so later host events and
                                    // connection termination drive reconnection.
                                    return new AnalyticsMasterDiscoveringGremlinClient(
                                            client,
                                            session,
                                            this.executor,
                                            this.connector,
                                            address,
                                            config,
                                            this.EXECUTION_TIMEOUT_MS
                                    );
                                },
                                this.executor
                            )
                );
    }
}
