package com.datastax.studio.graph;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.tinkerpop.gremlin.driver.ResultSet;

/**
 * Abstraction for a client that can submit gremlin requests to the gremlin server.
 *
 */
public interface GremlinClient
{
    /**
     * In GremlinClientFacade, session is a notebook ID that is used to look up the connection.
     */
    CompletableFuture<ResultSet> submitAsync(String session, String code, Map<String, Object> params, String traversalSource);

    CompletableFuture<Void> closeAsync();
}
