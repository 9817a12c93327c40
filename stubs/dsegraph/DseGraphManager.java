// Stand-in for DSE Graph's graph management, written for this project: DSE cannot be had here,
// so the project's own Apache TinkerPop Gremlin Server loads this class as its graphManager.

package dsegraph;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.apache.tinkerpop.gremlin.process.traversal.TraversalSource;
import org.apache.tinkerpop.gremlin.server.GraphManager;
import org.apache.tinkerpop.gremlin.server.Settings;
import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Serves graphs as DSE Graph does: {@code system.graph(name).exists()} and
 * {@code system.graph(name).ifNotExists().create()} manage them, and each graph X has the
 * traversal sources "X.g" (real time) and "X.a" (analytic). In a request whose alias names one
 * of these, the script's {@code graph} is graph X. The graphs named in the server's settings
 * are created at start (the value given for each is not used).
 */
public final class DseGraphManager implements GraphManager {

    private static final String REAL_TIME_SOURCE = "g";
    private static final String ANALYTIC_SOURCE = "a";

    private final Map<String, DseGraph> graphs = new ConcurrentHashMap<>();

    /**
     * The graph that the current request's alias names. Gremlin Server resolves a request's
     * aliases on the thread that then evaluates its script.
     */
    private final ThreadLocal<DseGraph> aliased = new ThreadLocal<>();

    public DseGraphManager(Settings settings) {
        settings.graphs.keySet().forEach(name -> graphs.put(name, new DseGraph()));
    }

    @Override
    public Map<String, Graph> getGraphs() {
        return new HashMap<>(graphs);
    }

    @Override
    public Set<String> getGraphNames() {
        return graphs.keySet();
    }

    @Override
    public Graph getGraph(String graphName) {
        return graphs.get(graphName);
    }

    /** Graphs are made by {@code system}; the script binding {@code graph} is not one. */
    @Override
    public void putGraph(String graphName, Graph g) {
    }

    @Override
    public Map<String, TraversalSource> getTraversalSources() {
        return getTraversalSourceNames().stream()
                .collect(Collectors.toMap(Function.identity(), this::getTraversalSource));
    }

    @Override
    public Set<String> getTraversalSourceNames() {
        return graphs.keySet().stream()
                .flatMap(name -> Stream.of(name + "." + REAL_TIME_SOURCE, name + "." + ANALYTIC_SOURCE))
                .collect(Collectors.toSet());
    }

    @Override
    public TraversalSource getTraversalSource(String traversalSourceName) {
        int dot = traversalSourceName.lastIndexOf('.');
        DseGraph graph = dot < 0 ? null : graphs.get(traversalSourceName.substring(0, dot));
        String source = traversalSourceName.substring(dot + 1);
        if (graph == null || !(REAL_TIME_SOURCE.equals(source) || ANALYTIC_SOURCE.equals(source))) {
            return null;
        }
        aliased.set(graph);
        return REAL_TIME_SOURCE.equals(source) ? graph.traversal() : graph.analytic();
    }

    /** The traversal sources are those of the graphs. */
    @Override
    public void putTraversalSource(String tsName, TraversalSource ts) {
    }

    @Override
    public TraversalSource removeTraversalSource(String tsName) {
        // Nothing is removed: null comes back for every name, where GraphManager implies removing
        // and returning the source.
        return null;
    }

    @Override
    public Bindings getAsBindings() {
        Bindings bindings = new SimpleBindings();
        bindings.put("system", new DseSystem());
        bindings.put("graph", new DseGraph(() -> {
            DseGraph graph = aliased.get();
            if (graph == null) {
                throw new IllegalStateException("No graph is aliased in this request");
            }
            return graph;
        }));
        return bindings;
    }

    // TinkerGraph has no transactions: there is nothing to commit or roll back

    @Override
    public void rollbackAll() {
    }

    @Override
    public void rollback(Set<String> graphSourceNamesToCloseTxOn) {
    }

    @Override
    public void commitAll() {
    }

    @Override
    public void commit(Set<String> graphSourceNamesToCloseTxOn) {
    }

    @Override
    public Graph openGraph(String graphName, Function<String, Graph> supplier) {
        return graphs.computeIfAbsent(graphName, name -> new DseGraph());
    }

    @Override
    public Graph removeGraph(String graphName) throws Exception {
        DseGraph graph = graphs.remove(graphName);
        if (graph != null) {
            graph.close();
        }
        return graph;
    }

    /** The {@code system} binding: graph management. */
    public final class DseSystem {

        public SystemGraph graph(String name) {
            return new SystemGraph(name);
        }
    }

    public final class SystemGraph {

        private final String name;

        SystemGraph(String name) {
            this.name = name;
        }

        public boolean exists() {
            return graphs.containsKey(name);
        }

        public SystemGraph ifNotExists() {
            return this;
        }

        public void create() {
            // An existing graph is kept, so create() never fails; in DSE Graph it fails without
            // ifNotExists().
            openGraph(name, null);
        }
    }
}
