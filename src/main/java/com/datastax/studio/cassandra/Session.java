/*
 * Connection to a cluster: it runs statements asynchronously, reports host events to listeners,
 * lists usable hosts and closes asynchronously.
 */
package com.datastax.studio.cassandra;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface Session {

    void register(SessionListener listener);

    CompletableFuture<ResultSet> executeAsync(String statement);

    CompletableFuture<Void> closeAsync();

    List<String> hosts();

    boolean isHostUp(String address);
}
