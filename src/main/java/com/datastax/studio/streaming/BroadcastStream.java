package com.datastax.studio.streaming;

import com.datastax.studio.application.Registration;
import com.datastax.studio.common.ListenersSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;
import org.glassfish.jersey.media.sse.SseBroadcaster;
import org.glassfish.jersey.server.BroadcasterListener;
import org.glassfish.jersey.server.ChunkedOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>Stream</code> implementation backed by an {@link SseBroadcaster}.
 * All events will be delivered to all connected clients.
 */
public final class BroadcastStream implements Stream {
    /**
     * Any broadcast reschedules the heartbeat, so one is sent only after 10 seconds without other
     * events.
     */
    private static final long HEARTBEAT_INTERVAL = 10_000;
    /**
     * A client's last event must still be cached to replay, so at most 127 newer events can be
     * replayed. Beyond that it gets a snapshot.
     */
    private static final int EVENTS_CACHE_SIZE = 128;
    private static final String SNAPSHOT_EVENT_NAME = "snapshot";
    private static final String HEARTBEAT_EVENT_NAME = "heartbeat";
    /**
     * A null payload is sent as an empty JSON object.
     */
    private static final Map EMPTY_OBJECT = new HashMap();

    /**
     * No id, so heartbeats do not change a client's Last-Event-Id.
     */
    private static final OutboundEvent HEARTBEAT_EVENT = createEvent(HEARTBEAT_EVENT_NAME, null, null);

    private final EventsCache cachedEvents = new EventsCache(EVENTS_CACHE_SIZE);
    private final SseBroadcaster broadcaster = new SseBroadcaster();
    private final ListenersSet<Listener> listeners = new ListenersSet<>();
    /**
     * Volatile because replaceSnapshot writes it without taking the lock.
     */
    private volatile Object snapshot = null;
    private final ScheduledExecutorService scheduler;
    /**
     * Guarded by this. It is non-null exactly while openConnections is above zero.
     */
    private ScheduledFuture nextHeartbeat;
    private int openConnections = 0;

    private static final Logger logger = LoggerFactory.getLogger(BroadcastStream.class);

    public BroadcastStream(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
        broadcaster.add(new BroadcasterListener<OutboundEvent>() {
            @Override
            public void onException(ChunkedOutput<OutboundEvent> chunkedOutput, Exception exception) {
            }

            @Override
            public void onClose(ChunkedOutput<OutboundEvent> chunkedOutput) {
                boolean notifyIdle = false;
                synchronized(BroadcastStream.this) {
                    // The last close stops the heartbeat. Listeners are called after the lock is
                    // released.
                    if (--openConnections == 0) {
                        notifyIdle = true;
                        nextHeartbeat.cancel(false);
                        nextHeartbeat = null;
                    }
                }
                if (notifyIdle) notifyIdle();
            }

        });
    }

    @Override
    public EventOutput events(String lastEventId) {
        boolean notifyActive = false;
        EventOutput eventOutput = new EventOutput();
        // Replay and joining the broadcaster happen under the lock broadcast uses, so no event is
        // lost or sent twice in between.
        synchronized(this) {
            List<OutboundEvent> unprocessedEvents = null;
            if (lastEventId != null) {
                unprocessedEvents = cachedEvents.from(lastEventId);
            }
            //If we couldn't find last event in our cache, send everything as a snapshot
            if (unprocessedEvents == null) {
                try {
                    // The snapshot carries the newest cached id, so a client reconnecting with it
                    // replays only later events. With an empty cache the id is null.
                    eventOutput.write(snapshotEvent());
                } catch (IOException e) {
                    logger.error("Unexpected exception while writing snapshot event", e);
                }
            } else {
                //we've got new events. send them.
                unprocessedEvents.forEach(event -> {
                    try {
                        eventOutput.write(event);
                    } catch (IOException e) {
                        logger.error("Unexpected exception while replaying cached event", e);
                    }
                });
            }

            //next up, add someone to the broadcaster.
            broadcaster.add(eventOutput);
            // The first connection starts the heartbeat and makes the stream active.
            if (openConnections++ == 0) {
                notifyActive = true;
                nextHeartbeat = scheduleHeartbeat();
            }
        }
        if (notifyActive) notifyActive();
        return eventOutput;
    }

    @Override
    public Registration register(Listener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    @Override
    public void close() {
        broadcaster.closeAll();
        listeners.clear();
    }

    /**
     * Updates the current snapshot.
     * This is the value that will be sent to new subscribers before any other events.
     *
     * @param snapshot the new value of the snapshot
     */
    public void replaceSnapshot(Object snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Broadcast an event to all subscribed clients
     * @param eventName an event name. It'll appear as a field in the resulting `text/event-stream`
     * @param event an event payload to be serialized into JSON and delivered to the clients.
     */
    /*
     * Caching and broadcasting are synchronized on `this`, so that events are cached and broadcast in the
     * same order.
     */
    public void broadcast(String eventName, Object event) {
        String eventId = UUID.randomUUID().toString();
        OutboundEvent outboundEvent = createEvent(eventName, eventId, event);

        synchronized(this) {
            // cached while no client is connected too, so that a client that comes back replays it
            cachedEvents.add(eventId, outboundEvent);
            // Returns before rescheduling, because nextHeartbeat is null while no client is
            // connected.
            if (openConnections == 0) return;
            rescheduleHeartbeat();
            broadcaster.broadcast(outboundEvent);
        }
    }

    private void notifyIdle() {
        logger.debug("Broadcast stream went idle, notifying listeners");
        listeners.forEach(l -> {
            try {
                l.onIdle();
            } catch (Exception e) {
                logger.error("Unhandled exception while notifying {} of broadcast stream going idle", l, e);
            }
        });
    }

    private void notifyActive() {
        logger.debug("Broadcast stream went active, notifying listeners");
        listeners.forEach(l -> {
            try {
                l.onActive();
            } catch (Exception e) {
                logger.error("Unhandled exception while notifying {} of broadcast stream going active", l, e);
            }
        });
    }

    private OutboundEvent snapshotEvent() {
        return createEvent(SNAPSHOT_EVENT_NAME, cachedEvents.lastEventId(), snapshot);
    }

    private static OutboundEvent createEvent(String eventName, String eventId, Object eventData) {
        return new OutboundEvent.Builder()
                .name(eventName)
                .mediaType(MediaType.APPLICATION_JSON_TYPE)
                .data((eventData == null) ? EMPTY_OBJECT : eventData)
                .id(eventId)
                .build();
    }

    private ScheduledFuture scheduleHeartbeat() {
        // Re-checks openConnections, since cancel(false) does not stop a task already waiting for
        // the lock. Each heartbeat schedules the next one.
        return scheduler.schedule(() -> {
            synchronized(this) {
                if (openConnections == 0) return;
                rescheduleHeartbeat();
                broadcaster.broadcast(HEARTBEAT_EVENT);
            }
        }, HEARTBEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void rescheduleHeartbeat() {
        nextHeartbeat.cancel(false);
        nextHeartbeat = scheduleHeartbeat();
    }

    /**
     * Cache for broadcasts sent by {@link BroadcastStream}s.
     * We send all the events this implementation of {@link Stream} broadcasts with ids corresponding to cached values.
     * If client, while subscribing to the broadcasts, gives Last-Event-Id header with known id, this class would then
     * compute a list of events to deliver to the client before subscribing them to broadcast queue.
     * If client passes an unknown id, or does not specify one, a snapshot that broadcaster stream has should be
     * delivered instead.
     *
     * This class is not thread-safe.
     */
    private static final class EventsCache {
        /**
         * Ring buffer. head is the next slot to write and, once full, the oldest entry.
         */
        private final OutboundEvent[] events;
        private final String[] idxToEventIds;
        private final Map<String, Integer> eventIdsToIdx;
        private final int capacity;
        private int head = 0;

        EventsCache(int capacity) {
            this.capacity = capacity;
            events = new OutboundEvent[capacity];
            idxToEventIds = new String[capacity];
            eventIdsToIdx = new HashMap<>(capacity);
        }

        void add(String eventId, OutboundEvent event) {
            // Drops the id being overwritten. Slots never written hold null, which HashMap removes
            // as a no-op.
            eventIdsToIdx.remove(idxToEventIds[head]);

            eventIdsToIdx.put(eventId, head);
            idxToEventIds[head] = eventId;
            events[head] = event;
            head = (head + 1) % capacity;
        }

        /**
         * Returns a list of {@code OutboundEvent}s that follow the event with the provided id.
         * If the id is not found (it may not be cached or may have been evicted), returns null.
         *
         * @param eventId event id after which we'd like the list to start.
         * @return a list of {@code OutboundEvent}s following the one with matching id, or null if no matching id was
         *         found.
         */
        List<OutboundEvent> from(String eventId) {
            Integer index = eventIdsToIdx.get(eventId);
            if (index == null) return null;
            index = (index + 1) % capacity;

            List<OutboundEvent> list = new ArrayList<>();
            // Example, capacity 128: id in slot 5 with head 9 gives index 6 and (9-6+128)%128 = 3
            // events from slots 6 to 8. The newest id gives an empty list, not null.
            for (int i = 0; i < (head - index + capacity) % capacity; i++) {
                list.add(events[(index + i) % capacity]);
            }
            return list;
        }

        String lastEventId() {
            // Slot just before head. Null if nothing was added yet.
            return idxToEventIds[(head - 1 + capacity) % capacity];
        }

    }
}
