package com.datastax.studio.graph;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.tinkerpop.gremlin.driver.ResultSet;

/**
 * A GremlinClient that does not have a specific graph context.
 * Graph commands requiring a graph context are not available
 *
 */
public interface StatelessGremlinClient extends GremlinClient {

	/**
	 * Runs the query with the given bound parameters, without a graph context. The caller receives
	 * the driver ResultSet through the returned future.
	 */
	public CompletableFuture<ResultSet> submitAsync(String gremlinQuery, Map<String, Object> params);
	
	/**
	 * @param graphName the name of the graph to check
	 * @return true if the graph described by graphName exists in this dse instance
	 */
	public boolean graphExists(String graphName);

	/**
	 * Create a graph with name graphName
	 * @param graphName the name to use
	 */
	public void createGraph(String graphName);
	
}
