/*
 * Serves a connection's graph schema either once as JSON or as a server-sent event stream. Streams
 * are cached per connection id in a static map shared by all instances, and each one reports idle
 * and active through a listener. Going idle schedules the stream to be closed and removed after a
 * fixed delay, and becoming active again cancels that pending termination. Both maps are
 * concurrent because listeners, scheduled tasks and requests touch them from different threads.
 */
package com.datastax.studio.schema;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.graph.SchemaManager;
import com.datastax.studio.streaming.SchemaStreamProvider;
import com.datastax.studio.streaming.Stream;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.SseFeature;
import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Path("")
public class SchemaService {

    /**
     * Delay between a stream reporting idle and its closing and removal.
     */
    private static final long STREAM_IDLE_TIMEOUT = 30000; //in milliseconds

    /**
     * Constants
     */
    private static final Logger logger = LoggerFactory.getLogger(SchemaService.class);
    private static final Map<String, Stream> streams = new ConcurrentHashMap<>();
    /**
     * At most one pending termination per connection id; an entry leaves the map when its task
     * runs or when it is cancelled.
     */
    private static final Map<String, ScheduledFuture> streamTerminations = new ConcurrentHashMap<>();

    @Inject
    private SchemaManager schemaManager;

    @Inject
    private SchemaStreamProvider schemaStreamProvider;

    @Inject
    private ScheduledExecutorService scheduler;

    @GET
    @Path("/connections/{connectionId}/schema")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGraphSchema(
            @PathParam("connectionId") String connectionId,
            @QueryParam("ks") List<String> keySpaces)
            throws ExecutionException, InterruptedException {
        try {
            // The schema is refreshed before it is read; any failure from either call is logged
            // and turned into a generic server error.
            schemaManager.refreshSchema(connectionId);
            return Response.ok().entity(schemaManager.schema(connectionId)).build();
        } catch (Exception e) {
            logger.warn("Unable to obtain graph schema. ", e);
            throw StudioError.serverError("Error retrieving graph schema.");
        }
    }

    @GET
    @Path("/connections/{connectionId}/schema/stream")
    @Produces("text/event-stream")
    public EventOutput schemaChanges(
            @NotEmpty @PathParam("connectionId") String connectionId,
            @HeaderParam(SseFeature.LAST_EVENT_ID_HEADER) String lastEventId) {
        // Polling is started on every subscription, and the last event id header is passed on to
        // the stream's events call.
        schemaManager.initSchemaPolling(connectionId);
        return getOrCreateSchemaStream(connectionId).events(lastEventId);
    }

    /**
     * If a schema stream already exists in the map of streams then just return it. Otherwise,
     * create it and add it to the map.
     * @param connectionId
     * @return schemaStream for this connectionId.
     */
    private Stream getOrCreateSchemaStream(String connectionId) {
        // computeIfAbsent creates a stream and registers its listener at most once while the entry
        // is present; after a termination removes the entry, the next request builds a new stream.
        return streams.computeIfAbsent(connectionId, id -> {

            Stream schemaStream = schemaStreamProvider.get(id);
            schemaStream.register(new Stream.Listener() {
                @Override
                public void onIdle() {
                    scheduleStreamTermination(connectionId);
                }

                @Override
                public void onActive() {
                    unscheduleStreamTermination(connectionId);
                }
            });

            return schemaStream;
        });
    }

    /**
     * For this given connectionId, schedule the stream to be terminated. However, if one of these
     * is already scheduled for this connectionId then we first cancel it.
     * @param connectionId
     */
    private void scheduleStreamTermination(String connectionId) {
        logger.debug("Scheduling termination of schema stream {}", connectionId);
        // compute runs atomically per key, so a pending termination is cancelled without
        // interrupting it and replaced by a newly scheduled one, restarting the full delay.
        streamTerminations.compute(connectionId, (id, future) -> {
            if (future != null) { //If a future exists, cancel it and reschedule
                future.cancel(false);
            }

            return scheduler.schedule(() -> {
                // Both entries are removed before the stream is closed, so a later request creates
                // a fresh stream instead of getting a closed one.
                Stream stream = streams.remove(connectionId);
                streamTerminations.remove(connectionId);
                if(stream != null) {
                    stream.close();
                }
                logger.debug("Terminated schema stream {}", id);
            }, STREAM_IDLE_TIMEOUT, TimeUnit.MILLISECONDS);
        });
    }

    private void unscheduleStreamTermination(String connectionId) {
        // If no termination is pending, nothing is cancelled.
        ScheduledFuture future = streamTerminations.remove(connectionId);
        if (future == null) {
            return;
        }
        logger.debug("Cancelling scheduled termination of schema stream {}", connectionId);
        future.cancel(false);
    }
}
