/*
 * Hands out a new BroadcastStream on each create call, all sharing the one injected scheduler that
 * the streams use to time their heartbeats.
 */
package com.datastax.studio.streaming;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.springframework.stereotype.Component;

/**
 * A factory for broadcast streams that reuse scheduler between them.
 */
@Component
@Singleton
public final class BroadcastStreamProvider {
    private final ScheduledExecutorService scheduler;

    @Inject
    public BroadcastStreamProvider(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Each call returns a distinct stream that nothing here keeps or closes.
     */
    public BroadcastStream create() {
        return new BroadcastStream(scheduler);
    }
}
