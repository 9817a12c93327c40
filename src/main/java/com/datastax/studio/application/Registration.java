package com.datastax.studio.application;

/**
 * Handle returned by EventBus.register; cancel removes that listener from its set.
 */
public interface Registration {

    void cancel();
}
