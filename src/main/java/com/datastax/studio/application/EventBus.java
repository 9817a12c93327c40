/*
 * Publishes events synchronously to listeners registered per event class, holding one listener set
 * per class in a concurrent map. register returns a Registration that removes the listener from
 * the same set it was added to.
 */
package com.datastax.studio.application;

import com.datastax.studio.common.ListenersSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Singleton
@Component
public final class EventBus {

    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);
    private final Map<Class<?>, ListenersSet<EventListener<?>>> eventListeners = new ConcurrentHashMap<>();

    public <E extends Event> Registration register(final Class<E> type, final EventListener<? super E> listener) {
        final ListenersSet<EventListener<?>> listeners = eventListeners.computeIfAbsent(type, t -> new ListenersSet<>());
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    public <E extends Event> void publish(final E event) {
        // The lookup uses the event's runtime class exactly, so listeners registered for a
        // supertype or interface are not called.
        final ListenersSet<EventListener<?>> listeners = eventListeners.get(event.getClass());
        if (listeners == null) {
            return;
        }

        listeners.forEach(listener -> {
            final EventListener<? super E> typed = (EventListener<? super E>) listener;
            // A failing listener is logged and skipped, so the remaining listeners still receive
            // the event.
            try {
                typed.handle(event);
            } catch (Exception e) {
                logger.error("Unhandled exception during publishing (event={}, listener={}):", event, listener, e);
            }
        });
    }
}
