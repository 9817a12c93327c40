package com.datastax.studio.graph;

import com.datastax.studio.application.EventBus;
import com.datastax.studio.application.events.ConnectionClosed;
import com.datastax.studio.application.events.ConnectionOpened;
import com.datastax.studio.application.events.SchemaChanged;
import com.datastax.studio.connections.model.ConnectionConfiguration;
import com.datastax.studio.connections.persistence.ConnectionRepository;
import com.datastax.studio.notebook.repository.NotebookRepository;
import com.datastax.studio.schema.DSESchemaHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.tinkerpop.gremlin.driver.Result;
import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;

/**
 * Responsible for managing the schema information for each connection.
 * This class provides methods to retrieve and refresh the schema, and also automatically maintains a periodic
 * background refresh task for each open connection.
 *
 * For this to work, this class keeps an {@link EventBus} registration to listen to "connection opened" and
 * "connection closed" events.
 *
 */
@Component
@Singleton
@EnableAsync
@DependsOn("gremlinClientFacade")
public class SchemaManager
{
    private static final Logger logger = LoggerFactory.getLogger(SchemaManager.class);

    @Inject private NotebookRepository notebookRepository;
    @Inject private ScheduledExecutorService executor;
    @Inject private EventBus eventBus;
    @Inject private ConnectionRepository connectionRepository;
    @Inject private GremlinClientFacade facade;

    /**
     * 10,000 ms unless the property overrides it.
     */
    @Value("${schemaRefreshIntervalMs}") private long SCHEMA_REFRESH_INTERVAL = 10000;

    /**
     * refreshSchema waits at most 5,000 ms.
     */
    private static final long SCHEMA_REFRESH_TIMEOUT = 5000;
    private final Map<String, ScheduledFuture> schemaRefreshes = new ConcurrentHashMap<>();
    private final Map<String, Graph> cachedSchemas = new ConcurrentHashMap<>();
    /**
     * Returns the schema graph. If the graph has no schema method or anything throws, the script
     * yields no result, and the refresh treats it as a null schema.
     */
    private static final String schemaModelStatement =
            "try{ \n" +
            "  graph.getClass().getDeclaredMethod(\"schema\", null);\n" +
            "  graph.schema().traversal().getGraph();\n" +
            "}catch (Exception e){}";


    @PostConstruct
    private void init()
    {
        // These registrations are never cancelled.
        eventBus.register(ConnectionOpened.class, event -> startSchemaRefresh(event.connectionId));
        eventBus.register(ConnectionClosed.class, event -> stopSchemaRefresh(event.connectionId));
    }


    /**
     * Refreshes the schema information for the given connection ID.
     * This is a blocking call which will only return once the refresh is
     * successfully done or has failed, or the refresh timeout is reached.
     *
     * @param connectionId the connection ID for which to refresh the schema.
     */
    public void refreshSchema(final String connectionId)
    {
        final ConnectionConfiguration configuration = connectionRepository.get(connectionId);
        try
        {
            // On timeout, the asynchronous refresh keeps running and may still update the cache
            // later.
            refreshSchemaAsync(connectionId).get(SCHEMA_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            logger.warn("Schema refresh for connection {} timed out", configuration.getName());
        }
        catch (InterruptedException e)
        {
            logger.debug("Schema refresh for connection {} was interrupted", configuration.getName());
        }
        catch (Exception e)
        {
            logger.error("Unexpected exception while refreshing schema for connection {}: {}", configuration.getName(), e);
        }
    }

    /**
     * Asynchronous variant of {@link #refreshSchema(String)}.
     * Errors are logged and the returned future still completes normally.
     *
     * @param connectionId the Connection ID to refresh the schema for.
     */
    public CompletableFuture<Void> refreshSchemaAsync(final String connectionId)
    {
        final ConnectionConfiguration configuration = connectionRepository.get(connectionId);

        logger.debug("Refreshing schema for connection {}", configuration.getName());
        // Skips the graph existence check and does not extend the client's expiration.
        return facade.submitAsyncWithoutConnectionRefresh(configuration, schemaModelStatement)
                // convert the first result, if there is one, to a denormalized schema graph, null otherwise
                .thenApplyAsync(r ->
                {
                    // one() returns null when there is no result.
                    final Result result = r.one();
                    if (result == null)
                        return null;

                    final Object graph = result.getObject();
                    if (graph == null)
                        return null;

                    // Runs on executor rather than on driver threads.
                    return DSESchemaHandler.denormalizeSchema((Graph)graph);
                }, executor)
                // update the cached schema and notify listeners if it changed
                .thenAccept(schema ->
                {
                    // compute serializes concurrent refreshes per connection. If the schema
                    // changes to null, returning null removes the cached entry.
                    cachedSchemas.compute(
                            configuration.getId(),
                            (id, prevSchema) ->
                                    {
                                        if (!DSESchemaHandler.graphsEqual(schema, prevSchema))
                                        {
                                            logger.debug("Schema for connection {} changed, notifying listeners", configuration.getName());
                                            eventBus.publish(new SchemaChanged(configuration.getId(), schema));
                                            return schema;
                                        }
                                        return prevSchema;
                                    });
                })
                // handle any exception
                .exceptionally((e) ->
                {
                    logger.error("Unexpected exception while refreshing schema for connection {}: {}", configuration.getName(),
                            e);
                    return null;
                });
    }

    /**
     * Convenience method that refreshes the schema for the connection attached to the given
     * notebook ID.
     *
     * @param notebookId The NotebookId whose connection's schema is to be refreshed.
     */
    public void refreshSchemaByNotebook(final String notebookId)
    {
        final String connectionId = notebookRepository.getNotebook(notebookId).getConnectionId();
        // Fire-and-forget; the caller does not wait for the result.
        refreshSchemaAsync(connectionId);
    }

    /**
     * Returns the cached schema model for the specified connection ID.
     *
     * @param connectionId  The connection ID whose schema is to be fetched.
     * @return              The cached schema graph, or null if none is cached.
     */
    public Graph schema(final String connectionId)
    {
        return cachedSchemas.get(connectionId);
    }

    private void startSchemaRefresh(final String connectionId)
    {
        // Reopening cancels the previous task, so at most one refresh runs per connection.
        schemaRefreshes.compute(connectionId, (id, future) ->
        {
            if (future != null)
                future.cancel(true);
            // The first refresh runs immediately. Fixed-rate runs never overlap, and each blocks
            // for at most 5 s.
            return executor.scheduleAtFixedRate(() -> refreshSchema(id), 0, SCHEMA_REFRESH_INTERVAL, TimeUnit.MILLISECONDS);
        });
    }

    private void stopSchemaRefresh(final String connectionId)
    {
        final ScheduledFuture schemaRefresh = schemaRefreshes.remove(connectionId);
        if (schemaRefresh == null)
            return;
        // Interrupts a refresh that is blocked waiting, which then logs at debug level.
        schemaRefresh.cancel(true);
    }

    /**
     * Starts the connection with the given ID, which in turn starts the periodic
     * schema refresh once the connection is opened.
     */
    public void initSchemaPolling(String connectionId)
    {
        // Polling starts only when the resulting ConnectionOpened event arrives.
        facade.startConnection(connectionId);
    }
}
