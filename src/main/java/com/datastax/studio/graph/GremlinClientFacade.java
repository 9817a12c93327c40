/*
 * Keeps one lazily created gremlin client per connection ID in a concurrent map, each wrapped with
 * an inactivity timer that closes and drops it. A notebook-based submit resolves notebook, then
 * connection configuration, then the cached or newly started client; it resets the timer, checks
 * that the graph exists and forwards the request. Event-bus handlers for connection updates and
 * deletions evict and close stale clients. Expiry, creation failure and disconnect remove an entry
 * only while it still maps to the same wrapper, so a replacement client is left alone.
 */
package com.datastax.studio.graph;

import com.datastax.studio.application.EventBus;
import com.datastax.studio.application.Registration;
import com.datastax.studio.application.events.ConnectionClosed;
import com.datastax.studio.application.events.ConnectionDeleted;
import com.datastax.studio.application.events.ConnectionError;
import com.datastax.studio.application.events.ConnectionOpened;
import com.datastax.studio.application.events.ConnectionStarted;
import com.datastax.studio.application.events.ConnectionUpdated;
import com.datastax.studio.common.errors.GraphNotFound;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.persistence.ConnectionRepository;
import com.datastax.studio.notebook.repository.NotebookRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The GremlinClientFacade manages {@link StatelessGremlinClient}s that connect to
 * a gremlin server. It does so by implicitly creating a new client for each distinct connection,
 * and unless explicitly closed, using that same client for any future calls to that same connection.
 * Periods of inactivity will result in a client being closed to allow allocated resources to be freed.
 *
 */
@Singleton
@Component
public final class GremlinClientFacade implements GremlinClient
{
    private final EventBus eventBus;
    private final ScheduledExecutorService executor;
    private final StatelessGremlinClientProvider provider;
    private final NotebookRepository notebookRepository;
    private final ConnectionRepository connectionRepository;

    /**
     * Holds the two event-bus subscriptions made in the constructor; closeAsync cancels them so
     * later update or delete events no longer touch the map.
     */
    private final List<Registration> registrations = new ArrayList<>(2);
    /**
     * Keyed by connection ID; the compute-style calls on this map make create, replace and evict
     * atomic for a single ID.
     */
    private final Map<String, ExpiringClient> expiringClients =
            new ConcurrentHashMap<>();
    private final AtomicReference<State> state = new AtomicReference<>(State.OPEN);

    /** The period of inactivity before a client is closed. */
    private static final long EXPIRATION_PERIOD = 60 * 60 * 1000;

    private static final Logger logger = LoggerFactory.getLogger(GremlinClientFacade.class);

    @Inject public GremlinClientFacade(final EventBus eventBus,
                                       final ScheduledExecutorService executor,
                                       final StatelessGremlinClientProvider provider,
                                       final NotebookRepository notebookRepository,
                                       final ConnectionRepository connectionRepository)
    {
        this.eventBus = eventBus;
        this.executor = executor;
        this.provider = provider;
        this.notebookRepository = notebookRepository;
        this.connectionRepository = connectionRepository;

        // These handlers are active from construction on, so edits to a connection affect cached
        // clients even before any submit.
        registrations.add(eventBus.register(ConnectionUpdated.class, event -> connectionUpdated(event.connection)));
        registrations.add(eventBus.register(ConnectionDeleted.class, event -> connectionDeleted(event.connectionId)));
    }

    @Override
    public CompletableFuture<ResultSet> submitAsync(final String session,
                                                    final String code,
                                                    final Map<String, Object> params,
                                                    final String traversalSource)
    {
        if (state.get() == State.CLOSED)
        {
            throw new IllegalStateException("Client is closed");
        }
        // The session string is used as a notebook ID: the notebook gives the connection ID, which
        // gives the configuration.
        final ConnectionConfiguration connectionConfiguration = getConnectionConfiguration(session);
        final ExpiringClient expiringClient = getExpiringClient(connectionConfiguration);

        // The timer is reset before waiting on the client future, so a client that is still being
        // created also counts as in use.
        expiringClient.rescheduleExpiration();
        // Throwing GraphNotFound inside thenCompose does not reach the caller directly; it makes
        // the returned future complete exceptionally.
        return expiringClient.future.thenCompose(client ->
        {
            if (!client.graphExists(connectionConfiguration.getGraphName()))
            {
                throw new GraphNotFound(connectionConfiguration.getGraphName());
            }

            return client.submitAsync(session, code, params, traversalSource);
        });
    }

    /* escape hatch that should be only used by SchemaManager to circumvent expectation about graph existence
     * while it performs its refreshing logic */
    public CompletableFuture<ResultSet> submitAsyncWithoutConnectionRefresh(final ConnectionConfiguration configuration,
            final String code)
    {
        // Unlike submitAsync, this path neither checks the closed state nor resets the expiration,
        // so periodic schema queries alone do not keep a client alive.
        final ExpiringClient expiringClient = getExpiringClient(configuration);
        return expiringClient.future.thenCompose(client -> client.submitAsync(code, null));
    }

    @Override
    public CompletableFuture<Void> closeAsync()
    {
        // compareAndSet lets exactly one caller perform the shutdown; any later call throws.
        if (!state.compareAndSet(State.OPEN, State.CLOSED))
        {
            throw new IllegalStateException("Client is closed");
        }

        registrations.forEach(Registration::cancel);

        final List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Close futures are collected before the map is cleared, so the combined future below
        // waits on every client that was present.
        expiringClients.forEach((id, expiringClient) -> futures.add(expiringClient.closeAsync()));
        expiringClients.clear();
        // allOf completes once every close has finished, and completes exceptionally if any close
        // failed.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[futures.size()]));
    }

    @PreDestroy
    public void close()
    {
        // Blocks bean destruction until all clients are closed; if closeAsync was already called,
        // this throws IllegalStateException.
        closeAsync().join();
    }

    public void startConnection(String connectionId)
    {
        // The returned wrapper is ignored: the call only ensures a client exists, and its creation
        // publishes the started and later the opened event that SchemaManager uses to begin
        // polling.
        getExpiringClient(connectionRepository.get(connectionId));
    }
    //=================================================================================

    /**
     * Test whether connecting with the given config is successful, and whether the given graph exists.
     * This is meant to be used only for testing if a connection configuration is valid.
     */
    public boolean testConnectionWithGraph(final ConnectionConfiguration configuration)
    {
        StatelessGremlinClient client = null;
        try
        {
            // This client is built outside the map, so a test never replaces or disturbs a cached
            // client; its close in the finally block is not awaited.
            client = connect(configuration);
            return client.graphExists(configuration.getGraphName());
        }
        finally
        {
            if (client != null)
                client.closeAsync();
        }
    }

    /**
     * Adds the given client for the given connection configuration, replacing and closing any existing one, i.e.
     * makes the facade use the client for the specified configuration when needed in the future.
     */
    public void stashConnection(final ConnectionConfiguration configuration,
                                final StatelessGremlinClient client)
    {
        // prevent a race condition between multiple calls (worst case: client created & closed straight away)
        expiringClients.compute(configuration.getId(), (id, expiringClient) ->
        {
            // close existing client for that configuration
            if (expiringClient != null)
                expiringClient.closeAsync();
            // The remapping function runs atomically for this ID, so concurrent stash calls are
            // serialized and each replaced wrapper is closed once.
            return new ExpiringClient(configuration, client);
        });
    }

    public StatelessGremlinClient connect(final ConnectionConfiguration configuration)
    {
        // join blocks the caller until creation finishes; a failed creation surfaces as a
        // CompletionException.
        return provider.createAsync(configuration).join();
    }

    //=================================================================================
    private void connectionDeleted(final String connectionId)
    {
        // Returning null from the remapping function removes the entry after its client is closed.
        expiringClients.computeIfPresent(connectionId,
                (id, expiringClient) -> {
                    expiringClient.closeAsync();
                    return null;
                });
    }

    private void connectionUpdated(final ConnectionConfiguration configuration)
    {
        expiringClients.computeIfPresent(configuration.getId(),
                (id, expiringClient) ->
                {
                    // An equal configuration keeps the running client; any difference closes it
                    // and removes the entry, so the next submit builds a client with the new
                    // settings.
                    if (expiringClient.config.equals(configuration))
                        return expiringClient;
                    expiringClient.closeAsync();
                    return null;
                });
    }


    private ExpiringClient getExpiringClient(final ConnectionConfiguration configuration)
    {
        // The wrapper, and with it the asynchronous client creation, is constructed only when no
        // entry exists for this ID, so concurrent first calls share one client.
        return expiringClients.computeIfAbsent(
                configuration.getId(),
                id ->
                {
                    logger.debug("Creating new client for connection {}", configuration.getName());
                    return new ExpiringClient(configuration);
                });
    }

    private ConnectionConfiguration getConnectionConfiguration(final String notebookId)
    {
        return connectionRepository.get(notebookRepository.getNotebook(notebookId).getConnectionId());
    }


    //=================================================================================
    private enum State
    {
        /** When the instance was just created. */
        OPEN,
        /** When a call to {@link #closeAsync()} has been done. */
        CLOSED
    }


    /**
     * A StatelessClient with an attached expiration (i.e. it will automatically be closed if unused for a long enough period of time).
     */
    private class ExpiringClient
    {
        /**
         * Shared by every caller of this wrapper; it completes with the client or exceptionally
         * when creation fails.
         */
        public final CompletableFuture<StatelessGremlinClient> future;
        public final ConnectionConfiguration config;
        private final AtomicReference<ScheduledFuture> expiration = new AtomicReference<>();


        public ExpiringClient(final ConnectionConfiguration configuration)
        {
            logger.debug("Creating client for connection {}", configuration.getName());
            this.config = configuration;
            eventBus.publish(new ConnectionStarted(configuration.getId()));
            this.future = provider.createAsync(config);
            this.future.thenAccept(this::connected);
            // On failure the entry is removed only if the map still holds this exact wrapper, so a
            // newer client stashed for the same ID is kept.
            this.future.exceptionally(t ->
            {
                logger.error("Unable to create client for connection {}:", configuration.getName(), t);
                eventBus.publish(new ConnectionError(configuration.getId(), t));
                expiringClients.remove(configuration.getId(), this);
                return null;
            });
            // Scheduled at once, so even a client that is never used is closed after the
            // inactivity period.
            this.expiration.set(scheduleExpiration());
        }

        public ExpiringClient(final ConnectionConfiguration configuration,
                              final StatelessGremlinClient client)
        {
            this.future = CompletableFuture.completedFuture(client);
            this.config = configuration;
            eventBus.publish(new ConnectionStarted(configuration.getId()));
            // A client handed in already connected is reported as opened immediately, in the same
            // order as the asynchronous path.
            this.connected(client);
            this.expiration.set(scheduleExpiration());
        }

        private void connected(StatelessGremlinClient client)
        {
            // Only this client type reports disconnects; the listener evicts and closes the
            // wrapper if it is still the current one for the ID.
            if (client instanceof AnalyticsMasterDiscoveringGremlinClient)
            {
                ((AnalyticsMasterDiscoveringGremlinClient) client).register(
                        new AnalyticsMasterDiscoveringGremlinClient.Listener()
                        {
                            @Override
                            public void onDisconnected()
                            {
                                if (expiringClients.remove(config.getId(), ExpiringClient.this))
                                    ExpiringClient.this.closeAsync();
                            }
                        });
            }
            eventBus.publish(new ConnectionOpened(config.getId()));
        }

        public CompletableFuture<Void> closeAsync()
        {
            eventBus.publish(new ConnectionClosed(config.getId()));
            // Setting the timer to null cancels the pending expiry and marks this wrapper as
            // closed for rescheduleExpiration.
            expiration.getAndSet(null).cancel(true);
            // Closing waits for creation to finish; if creation failed, the returned future fails
            // too.
            return future.thenCompose(
                    c ->
                    {
                        logger.debug("Closing connection {}:", config.getName());
                        return c.closeAsync();
                    });
        }

        public void rescheduleExpiration()
        {
            // The previous timer is null once closeAsync has run, hence the check before
            // cancelling it.
            final ScheduledFuture previous = expiration.getAndSet(scheduleExpiration());
            // null once the client was closed
            if (previous != null)
                previous.cancel(true);
        }

        private ScheduledFuture scheduleExpiration()
        {
            return executor.schedule(() ->
            {
                logger.debug("Closing client for connection {} after a period of inactivity", config.getName());
                // The conditional remove skips closing when the entry was already evicted or
                // replaced, so a successor client is never removed or closed by an old timer.
                if (expiringClients.remove(config.getId(), this))
                    this.closeAsync();
            }, EXPIRATION_PERIOD, TimeUnit.MILLISECONDS);
        }
    }
}
