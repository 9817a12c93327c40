package com.datastax.studio.graph;

import com.datastax.studio.connections.model.ConnectionConfiguration;

import java.util.concurrent.CompletableFuture;

/**
 * Creates new stateless gremlin clients based on the given ConnectionConfiguration
 *
 */
public interface StatelessGremlinClientProvider {

	/**
	 * Creates a new GremlinClient described by the given config
	 * 
	 * TODO: do something intelligent if this is called with a config that already
	 * has a StatelessGremlinClient paused
	 * 
	 * @param config specifies the dse instance to connect to
	 * @return a newly created StatelessGremlinClient for the given config
	 */
	public CompletableFuture<StatelessGremlinClient> createAsync(ConnectionConfiguration config);
	
}
