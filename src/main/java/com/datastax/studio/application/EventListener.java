package com.datastax.studio.application;

/**
 * Callback that EventBus invokes with each published event of its registered class.
 */
public interface EventListener<E extends Event> {

    void handle(E event);
}
