/*
 * Asynchronously opens a Session for a connection configuration, reporting any failure through the
 * returned future.
 */
package com.datastax.studio.cassandra;

import com.datastax.studio.connections.model.ConnectionConfiguration;

import java.util.concurrent.CompletableFuture;

public interface SessionProvider {

    CompletableFuture<Session> createAsync(ConnectionConfiguration cfg);
}
