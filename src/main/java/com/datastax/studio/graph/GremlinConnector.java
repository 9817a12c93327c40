package com.datastax.studio.graph;

import com.datastax.studio.connections.model.ConnectionConfiguration;

/**
 * Factory responsible for creating gremlin connections.
 *
 * @see GremlinConnection
 */
public interface GremlinConnector
{
    /**
     * Connects to a gremlin server and returns the connection instance.
     *
     * @param address   The address of gremlin server.
     * @param port      The port of gremlin server.
     * @param config    The connection configuration to use with this connection.
     * @return A gremlin connection instance.
     *
     * @see GremlinConnection
     */
    GremlinConnection connect(final String address, final int port, final ConnectionConfiguration config);
}
