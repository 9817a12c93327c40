package com.datastax.studio.streaming;

import com.datastax.studio.application.Registration;

import org.glassfish.jersey.media.sse.EventOutput;

/**
 * A <code>Stream</code> is an abstraction over a real-time stream that is able to deliver a stream of generated events
 * to its subscribers.
 * It's a cross-section of a broadcaster and last-event-cache.
 *
 * If the subscriber knows the identifier of last event it had seen, broadcaster will attempt to replay subsequent
 * events to subscriber first.
 * Otherwise it will deliver a "snapshot" event with the current internal state of the broadcaster and wait for further
 * event to be generated before delivering those.
 *
 * Additionally, it has a facility to notify its <code>Listeners</code> about various changes in its condition. 
 */
public interface Stream {

    /**
     * Subscribe to event output, ensuring the subscriber only receives unseen events.
     * If Last-Event-Id is known, its subsequent events would be replayed. If it's not supplied or unknown, a snapshot
     * of the stream would be produced instead.
     *
     * The resulting `EventOutput` object should be explicitly closed when you no longer need it.
     *
     * @param lastEventId last event id value supplied by subscriber with Last-Event-Id header. Can be null.
     * @return an output that client would consult for more events.
     */
    EventOutput events(String lastEventId);

    /**
     * Register a listener for changes in the stream's condition.
     * Listener will be notified until its registration is cancelled.
     *
     * @see Listener
     * @param listener listener to register.
     * @return registration of the valid listener
     */
    Registration register(Listener listener);

    /**
     * Cancel all current subscribers and remove their listeners.
     */
    void close();

    /**
     * <code>Listener</code>s to be notified about changes in the condition of the {@link Stream}.
     */
    interface Listener {
        /**
         * Called when the stream has no more connected subscribers.
         */
        void onIdle();

        /**
         * Called when the stream gets its first connected subscriber.
         */
        void onActive();
    }
}
