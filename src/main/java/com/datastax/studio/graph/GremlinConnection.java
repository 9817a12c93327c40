package com.datastax.studio.graph;

import java.util.concurrent.CompletableFuture;

import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;

/**
 * Abstraction for a connection to the gremlin server.
 */
public interface GremlinConnection
{
    /**
     * Registers a new listener that is notified when this connection is terminated.
     *
     * @param listener The listener to register.
     */
    void register(final TerminationListener listener);

    /**
     * Asynchronously submits a gremlin request to the server and returns the outcome via a future.
     *
     * @param requestMessage The request message to submit.
     * @return CompletableFuture with the result.
     */
    CompletableFuture<ResultSet> submitAsync(final RequestMessage requestMessage);

    /**
     * Asynchronously closes this connection.
     *
     * @return CompletableFuture with void.
     */
    CompletableFuture<Void> closeAsync();

    /**
     * Listener for when a connection is terminating.
     *
     */
    interface TerminationListener
    {
        /**
         * Called when the connection is terminating.
         */
        void terminated();
    }
}
