/*
 * Builds a broadcast stream of one connection's schema for each get call. It subscribes to
 * schema-change events on the event bus and seeds the snapshot from the schema manager. It then
 * wraps the stream and the bus registration together, so that closing the wrapper also cancels the
 * subscription. Every get call makes a new stream and a new registration, even for the same id.
 */
package com.datastax.studio.streaming;

import com.datastax.studio.application.EventBus;
import com.datastax.studio.application.Registration;
import com.datastax.studio.application.events.SchemaChanged;
import com.datastax.studio.graph.SchemaManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.glassfish.jersey.media.sse.EventOutput;
import org.springframework.stereotype.Component;

/**
 * A provider for streams emitting schema updates of a connection.
 */
@Singleton
@Component
public final class SchemaStreamProvider {
    private final EventBus eventBus;
    private final BroadcastStreamProvider streamProvider;
    private final SchemaManager schemaManager;

    @Inject
    public SchemaStreamProvider(EventBus eventBus, BroadcastStreamProvider streamProvider, SchemaManager
                                schemaManager) {
        this.eventBus = eventBus;
        this.streamProvider = streamProvider;
        this.schemaManager = schemaManager;
    }

    public Stream get(String id) {
        BroadcastStream broadcastStream = streamProvider.create();
        // Every SchemaChanged event reaches this handler, so it keeps only those for this id. It
        // replaces the snapshot before broadcasting, so a client joining later receives the new
        // schema as its snapshot.
        Registration registration = eventBus.register(SchemaChanged.class, event -> {
            if (id.equals(event.connectionId)) {
                broadcastStream.replaceSnapshot(event.schema);
                broadcastStream.broadcast("schema.changed", event.schema);
            }
        });
        broadcastStream.replaceSnapshot(schemaManager.schema(id));
        return new SchemaStream(broadcastStream, registration);
    }

    private static final class SchemaStream implements Stream {
        private final BroadcastStream stream;
        private final Registration registration;

        SchemaStream(BroadcastStream stream, Registration registration) {
            this.stream = stream;
            this.registration = registration;
        }

        @Override
        public EventOutput events(String lastEventId) {
            return stream.events(lastEventId);
        }

        @Override
        public Registration register(Listener listener) {
            return stream.register(listener);
        }

        @Override
        public void close() {
            // Cancelling the registration first stops further schema events from being cached or
            // broadcast on a stream whose clients are being closed.
            this.registration.cancel();
            this.stream.close();
        }
    }

}
