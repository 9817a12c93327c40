/*
 * Runs Gremlin notebook cells against a graph server and turns the replies into notebook results.
 * executeCell wraps each run in a FutureTask on a cached thread pool. That task calls execute,
 * which picks a traversal source from the cell's engine and submits the code through the client.
 * It then reads values up to the size limit, folds them into one result type and, for vertex or
 * edge results, sends follow-up queries to build a subgraph. The notebook's schema is refreshed
 * after every execute, whether it succeeds or fails, and the outcome goes to the
 * CellExecutionManager unless the run was cancelled.
 */
package com.datastax.studio.execution.gremlin;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.execution.Executor;
import com.datastax.studio.graph.GremlinClient;
import com.datastax.studio.graph.SchemaManager;
import com.datastax.studio.notebook.CellExecutionManager;
import com.datastax.studio.notebook.model.NotebookCell;
import com.datastax.studio.notebook.model.Result;
import com.datastax.studio.notebook.model.Result.Type;
import com.datastax.studio.util.Constants;
import com.google.common.collect.ImmutableMap;

import io.netty.handler.codec.CorruptedFrameException;

import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.tinkerpop.gremlin.driver.ResultSet;
import org.apache.tinkerpop.gremlin.process.traversal.Path;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalMetrics;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@Singleton
@DependsOn("gremlinServerStandaloneRunner")
public class GremlinExecutor implements Executor {
    private static final Logger logger = LoggerFactory.getLogger(GremlinExecutor.class);

    // cell runs block on Gremlin replies, so they get threads of their own
    private final ExecutorService cellRuns = Executors.newCachedThreadPool();

    /**
     * Starts at 1000, but Spring replaces it through setResultLimitSize with the resultSizeLimit
     * property.
     */
    private int RESULT_SIZE_LIMIT = 1000;

    @Inject
    private GremlinClient gremlinClient;

    @Inject
    private SchemaManager schemaManager;

    @Value("${traversalSources.realTimeTraversalSource}")
    private String REAL_TIME_TRAVERSAL_SOURCE;
    @Value("${traversalSources.analyticTraversalSource}")
    private String ANALYTIC_TRAVERSAL_SOURCE;

    @Value("${resultSizeLimit}")
    private void setResultLimitSize(int resultLimitSize) {
        RESULT_SIZE_LIMIT = resultLimitSize;
    }

    @Override
    public Set<String> supportedLanguages() {
        return Collections.singleton(Constants.GREMLIN);
    }

    @Override
    public Future<Void> executeCell(String notebookId, NotebookCell cell, CellExecutionManager manager) {
        // The task must check its own cancelled state, and a lambda cannot name the local it
        // initializes, so a one-element array holds the reference the lambda reads once it runs.
        final FutureTask<Void>[] run = new FutureTask[1];
        run[0] = new FutureTask<>(() -> {
            Result result;
            try {
                result = execute(notebookId, cell.getCode(), cell.getGremlinExecutionEngine());
            } catch (Throwable t) {
                // A cancelled run reports nothing, so an error raised by the interruption does not
                // overwrite what the manager already knows about the cell.
                if (!run[0].isCancelled()) {
                    Throwable cause = t;
                    // Strips wrappers down to the innermost cause, stopping when a wrapper has no
                    // cause. For example, an ExecutionException around a CompletionException
                    // around a StudioError reports that StudioError as is; any other cause becomes
                    // a server error carrying its message.
                    while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                            && cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    StudioError error = cause instanceof StudioError
                            ? (StudioError) cause : StudioError.serverError(cause.getMessage());
                    manager.setNotebookCellResult(notebookId, cell.getId(), null, NotebookCell.Status.ERROR,
                            Optional.of(error), cause);
                }
                return null;
            }
            if (!run[0].isCancelled()) {
                manager.setNotebookCellResult(notebookId, cell.getId(), result, NotebookCell.Status.SUCCESS,
                        Optional.empty(), null);
            }
            return null;
        });
        // The same FutureTask is returned, so the caller can cancel it; if it is cancelled before
        // a pool thread picks it up, its body never runs.
        cellRuns.execute(run[0]);
        return run[0];
    }

    public Result execute(String notebookId, String code, NotebookCell.GremlinExecutionEngine engine) throws ExecutionException, InterruptedException {
        logger.trace("Executing: \n" + code);
        String traversalSource = getTraversalSource(engine);

        try {
            return execute(notebookId, code, traversalSource);
        } catch (CompletionException e) {
            // Only an oversized-frame failure is rewrapped, adding a hint about the
            // maxResultSizeBytes setting and keeping the original exception as cause; all other
            // CompletionExceptions pass through unchanged.
            if(e.getCause() instanceof CorruptedFrameException) {
                throw new CorruptedFrameException(e.getMessage() + " This parameter (\"maxResultSizeBytes\") can be configured in your Studio installation's configuration.yaml", e);
            } else {
                throw e;
            }
        } finally {
            // Runs on both success and failure, since the submitted code may have changed the
            // schema either way.
            schemaManager.refreshSchemaByNotebook(notebookId);
        }
    }

    private Result execute(String notebookId, String code, String traversalSource) throws InterruptedException, ExecutionException {
        long start = System.currentTimeMillis();
        // get() blocks this pool thread until the server returns the result set.
        ResultSet resultSet = gremlinClient.submitAsync(notebookId, code, null, traversalSource).get();
        Iterator<org.apache.tinkerpop.gremlin.driver.Result> it = resultSet.iterator();

        Result.Type type = Result.Type.EMPTY;
        List<Object> values = new ArrayList<>();
        // At most RESULT_SIZE_LIMIT values are read. With a limit of 1000 and 1500 results, 1000
        // are kept and the rest stay unread in the iterator.
        for(int count = 0; it.hasNext() && count < RESULT_SIZE_LIMIT; count++) {
            Object cur = it.next().getObject();
            values.add(cur);

            type = handleType(type, cur);
        }

        // The duration covers submission and reading the kept values, but not the subgraph queries
        // that follow.
        long dur =   System.currentTimeMillis() - start;

        // Truncated only if a value is left unread: exactly 1000 results with a limit of 1000
        // leaves hasNext false, so the result is not marked truncated.
        boolean truncated = it.hasNext();

        Result result = new Result(values, type, truncated).setDuration(dur);

        populateSubgraphIfNecessary(notebookId, traversalSource, type, values, result);

        return result;
    }

    private String getTraversalSource(NotebookCell.GremlinExecutionEngine engine) {
        String traversalSource;
        // A null engine falls back to the real-time source; an engine value other than the two
        // handled cases is rejected as an invalid request.
        if(engine == null) { // default to real time traversal source
            traversalSource = REAL_TIME_TRAVERSAL_SOURCE;
        }
        else
            switch(engine) {
                case REALTIME:
                    traversalSource = REAL_TIME_TRAVERSAL_SOURCE;
                    break;
                case ANALYTIC:
                    traversalSource = ANALYTIC_TRAVERSAL_SOURCE;
                    break;
                default:
                    throw StudioError.invalidRequest(String.format("Unsupported execution engine %s", engine));
            }
        return traversalSource;
    }

    private void populateSubgraphIfNecessary(String sessionId, String traversalSource, Result.Type type, List values, Result result) throws ExecutionException, InterruptedException {
        // Only a uniform vertex or edge result gets a subgraph; mixed, empty and other types are
        // returned without one.
        if(type == Result.Type.VERTEX || type == Result.Type.EDGE) {
            populateSubgraph(sessionId, traversalSource, values, result);
        }
    }

    /**
     * The first value sets the type, and any later value of a different type makes it
     * HETEROGENEOUS, which then never changes. For example, vertex, vertex, edge goes EMPTY,
     * VERTEX, VERTEX, HETEROGENEOUS, and no values leaves EMPTY.
     */
    private Result.Type handleType(Result.Type type, Object cur) {
        if(type == Result.Type.HETEROGENEOUS)
            return type;

        Result.Type curType = getValueType(cur);

        if(type == Result.Type.EMPTY) {
            type = curType;
        } else if(type != curType) {
            type = Result.Type.HETEROGENEOUS;
        }
        return type;
    }

    /**
     * The first matching check wins, so the order decides the type of values that fit more than
     * one interface; temporal values are reported as STRING.
     */
    private Result.Type getValueType(Object val) {
        if(val == null)
            return Result.Type.NULL;
        else if(val instanceof Graph)
            return Type.GRAPH;
        else if(val instanceof Vertex)
            return Type.VERTEX;
        else if(val instanceof Edge)
            return Type.EDGE;
        else if(val instanceof Property)
            return Type.PROPERTY;
        else if(val instanceof Number)
            return Type.NUMBER;
        else if(val instanceof String) {
            return Type.STRING;
        } else if(val instanceof Map)
            return Type.MAP;
        else if(val instanceof Map.Entry)
            return Type.MAP_ENTRY;
        else if(val instanceof List)
            return Type.LIST;
        else if(val instanceof TraversalMetrics)
            return Type.PROFILE;
        else if(val instanceof Path)
            return Type.PATH;
        else if(val instanceof TemporalAccessor)
            return Type.STRING;
        else
            return Type.MISC;
    }

    private void populateSubgraph(String sessionId, String traversalSource, List vals, Result result) throws ExecutionException, InterruptedException {
        // Result vertices go to vertices; edge endpoints go to edgeBasedVertices, since they may
        // hold only ids and need fetching in full.
        Set<Vertex> vertices = new HashSet<>();
        Set<Vertex> edgeBasedVertices = new HashSet<>();
        Set<Edge> edges = new HashSet<>();

        for(Object it: vals) {
            if(it instanceof Vertex) {
                Vertex v = (Vertex) it;
                // Elements whose id is not a Map are skipped; if nothing is left, the method
                // returns before any query and the result gets no graph.
                if(!(v.id() instanceof Map))
                    continue;
                vertices.add(v);
            } else if (it instanceof Edge) {
                Edge e = (Edge)it;
                if(!(e.id() instanceof Map))
                    continue;
                edgeBasedVertices.add(e.inVertex());
                edgeBasedVertices.add(e.outVertex());
                edges.add(e);
            }
        }

        if(vertices.isEmpty() && edgeBasedVertices.isEmpty())
            return;

        populateEdgeBasedVertexProps(sessionId, traversalSource, vertices, edgeBasedVertices);

        // Neighbouring edges are added only for vertex results; edge results keep just the
        // returned edges.
        if(result.getType().equals(Type.VERTEX))
            populateNeighborhood(sessionId, vertices, edges);

        // The graph holds the same sets the helper methods filled in, under the keys vertices and
        // edges.
        result.setGraph(ImmutableMap.<String, Set>builder().put("vertices", vertices).put("edges", edges).build());
    }

    private void populateEdgeBasedVertexProps(String sessionId, String traversalSource, Set<Vertex> vertices, Set<Vertex> edgeBasedVertices) throws ExecutionException, InterruptedException {
        if(edgeBasedVertices.size() == 0)
            return;

        // Fetches the endpoints not already among the result vertices, binding their ids as the
        // ids parameter, and adds the returned vertices to the caller's vertices set.
        final String code = "g.V(ids.toArray())";
        Map<String, Object> params = new HashMap<>();

        List<Object> vertexIds = new ArrayList<>();
        edgeBasedVertices.forEach(v -> {
            if(!vertices.contains(v)) {
                vertexIds.add(v.id());
            }
        });
        params.put("ids", vertexIds);

        ResultSet result = gremlinClient.submitAsync(sessionId, code, params, traversalSource).get();
        result.forEach(it -> {
            Vertex v = it.getVertex();
            vertices.add(v);
        });
    }

    private void populateNeighborhood(String sessionId, Set<Vertex> vertices, Set<Edge> edges) throws ExecutionException, InterruptedException {
        // Finds the out-edges of the result vertices whose in-vertex is also in the set, so only
        // edges between shown vertices are added. This query always runs on the real-time source,
        // whatever engine the cell chose.
        final String code = "g.V(ids.toArray()).outE().where(inV().id().is(within(ids)))";
        Map<String, Object> params = new HashMap<>();

        List<Object> vertexIds = new ArrayList<>();
        vertices.forEach(v -> vertexIds.add(v.id()));
        params.put("ids", vertexIds);

        ResultSet result = gremlinClient.submitAsync(sessionId, code, params, REAL_TIME_TRAVERSAL_SOURCE).get();
        result.forEach(it -> edges.add(it.getEdge()));
    }

}
