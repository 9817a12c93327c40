package com.datastax.studio.common.errors;

/**
 * The graph that a connection names does not exist on the graph server.
 */
public class GraphNotFound extends StudioError {

    public GraphNotFound(String graphName) {
        // Shares status 404 with StudioError.notFound; only code 1006 tells the two apart.
        super(404, ErrorCodes.GraphNotFound(), String.format("Graph %s does not exist", graphName));
    }
}
