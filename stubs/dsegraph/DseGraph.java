// Stand-in for a graph of DSE Graph, written for this project: DSE cannot be had here, so a
// TinkerGraph holds the data and this class adds what the project's Gremlin code relies on.

package dsegraph;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

/**
 * A graph as DSE Graph serves it: vertex ids are maps of {@code ~label}, {@code community_id}
 * and {@code member_id}, edge ids are maps too, and {@link #schema()} answers the schema model,
 * here derived from the data. The instance bound as {@code graph} in scripts finds, on each
 * call, the graph that the request's alias names.
 */
public final class DseGraph implements Graph {

    private final Supplier<DseGraph> target;
    private final TinkerGraph data;
    private final AtomicInteger communities = new AtomicInteger();

    /** A graph of its own. */
    DseGraph() {
        BaseConfiguration settings = new BaseConfiguration();
        settings.setProperty(TinkerGraph.GREMLIN_TINKERGRAPH_EDGE_ID_MANAGER, EdgeIdManager.class.getName());
        this.data = TinkerGraph.open(settings);
        this.target = () -> this;
    }

    /** The graph that {@code target} finds on each call. */
    DseGraph(Supplier<DseGraph> target) {
        this.data = null;
        this.target = target;
    }

    /** The analytic (OLAP) traversal source of this graph. */
    GraphTraversalSource analytic() {
        return target.get().data.traversal().withComputer();
    }

    /** The schema model of this graph, in the shape DSE Graph gives it. */
    public Schema schema() {
        return new Schema(target.get().data);
    }

    @Override
    public Vertex addVertex(Object... keyValues) {
        DseGraph graph = target.get();
        if (ElementHelper.getIdValue(keyValues).isPresent()) {
            return graph.data.addVertex(keyValues);
        }
        Map<String, Object> id = new LinkedHashMap<>();
        id.put("~label", ElementHelper.getLabelValue(keyValues).orElse(Vertex.DEFAULT_LABEL));
        // Every vertex opens a new community with member 0, counting from 1 per graph; DSE Graph
        // puts several vertices in one community.
        id.put("community_id", graph.communities.incrementAndGet());
        id.put("member_id", 0L);
        Object[] withId = Arrays.copyOf(keyValues, keyValues.length + 2);
        withId[keyValues.length] = T.id;
        withId[keyValues.length + 1] = id;
        return graph.data.addVertex(withId);
    }

    @Override
    public <C extends GraphComputer> C compute(Class<C> graphComputerClass) {
        return target.get().data.compute(graphComputerClass);
    }

    @Override
    public GraphComputer compute() {
        return target.get().data.compute();
    }

    @Override
    public Iterator<Vertex> vertices(Object... vertexIds) {
        return target.get().data.vertices(vertexIds);
    }

    @Override
    public Iterator<Edge> edges(Object... edgeIds) {
        return target.get().data.edges(edgeIds);
    }

    @Override
    public Transaction tx() {
        // TinkerGraph supports no transactions, so this throws where DSE Graph opens one.
        return target.get().data.tx();
    }

    @Override
    public void close() throws Exception {
        target.get().data.close();
    }

    @Override
    public Variables variables() {
        return target.get().data.variables();
    }

    @Override
    public Configuration configuration() {
        return target.get().data.configuration();
    }

    @Override
    public Features features() {
        return target.get().data.features();
    }

    /** Gives each edge a map id, as DSE Graph does. */
    public static final class EdgeIdManager implements TinkerGraph.IdManager<Object> {

        @Override
        public Object getNextId(TinkerGraph graph) {
            Map<String, Object> id = new HashMap<>();
            id.put("local_id", UUID.randomUUID().toString());
            return id;
        }

        @Override
        public Object convert(Object id) {
            return id;
        }

        @Override
        public boolean allow(Object id) {
            return true;
        }
    }

    /**
     * The schema model: a "vertexLabel" vertex per vertex label, a "propertyKey" vertex per
     * property key (reached from its labels by "of" edges), and per edge label an "edgeLabel"
     * vertex with an "incident" vertex for each pair of vertex labels that it connects.
     */
    public static final class Schema {

        private final TinkerGraph model = TinkerGraph.open();

        Schema(TinkerGraph data) {
            Map<String, String> dataTypes = new TreeMap<>();
            Set<String> multiValued = new HashSet<>();
            Map<String, Set<String>> vertexLabels = new TreeMap<>();
            data.vertices().forEachRemaining(v -> {
                Set<String> keys = vertexLabels.computeIfAbsent(v.label(), l -> new TreeSet<>());
                for (String key : v.keys()) {
                    keys.add(key);
                    Iterator<VertexProperty<Object>> values = v.properties(key);
                    // The type is that of the first value met, whereas DSE Graph reports the
                    // declared type.
                    dataTypes.putIfAbsent(key, dataType(values.next().value()));
                    if (values.hasNext()) {
                        multiValued.add(key);
                    }
                }
            });
            Map<String, Set<String>> edgeLabels = new TreeMap<>();
            Map<String, Map<String, Set<String>>> connections = new TreeMap<>();
            Set<String> multiEdgeLabels = new HashSet<>();
            Set<List<Object>> vertexPairs = new HashSet<>();
            data.edges().forEachRemaining(e -> {
                Set<String> keys = edgeLabels.computeIfAbsent(e.label(), l -> new TreeSet<>());
                e.properties().forEachRemaining(p -> {
                    keys.add(p.key());
                    dataTypes.putIfAbsent(p.key(), dataType(p.value()));
                });
                connections.computeIfAbsent(e.label(), l -> new TreeMap<>())
                        .computeIfAbsent(e.outVertex().label(), l -> new TreeSet<>())
                        .add(e.inVertex().label());
                // A label is Multiple only once it repeats between the same two vertices; DSE
                // Graph takes cardinality from the schema as declared.
                if (!vertexPairs.add(Arrays.asList(e.label(), e.outVertex().id(), e.inVertex().id()))) {
                    multiEdgeLabels.add(e.label());
                }
            });

            Map<String, Vertex> propertyKeys = new HashMap<>();
            dataTypes.forEach((key, type) -> propertyKeys.put(key, model.addVertex(T.label, "propertyKey",
                    "name", key, "dataType", type, "cardinality", cardinality(multiValued.contains(key)))));
            Map<String, Vertex> labels = new HashMap<>();
            vertexLabels.forEach((label, keys) -> {
                Vertex vertexLabel = model.addVertex(T.label, "vertexLabel", "name", label);
                keys.forEach(key -> vertexLabel.addEdge("of", propertyKeys.get(key)));
                labels.put(label, vertexLabel);
            });
            edgeLabels.forEach((label, keys) -> {
                Vertex edgeLabel = model.addVertex(T.label, "edgeLabel", "name", label,
                        "cardinality", cardinality(multiEdgeLabels.contains(label)));
                keys.forEach(key -> edgeLabel.addEdge("of", propertyKeys.get(key)));
                connections.get(label).forEach((outLabel, inLabels) -> inLabels.forEach(inLabel -> {
                    Vertex incident = model.addVertex(T.label, "incident");
                    labels.get(outLabel).addEdge("incident", incident);
                    incident.addEdge("incident", labels.get(inLabel));
                    incident.addEdge("of", edgeLabel);
                }));
            });
        }

        public GraphTraversalSource traversal() {
            return model.traversal();
        }

        private static String cardinality(boolean multiple) {
            return multiple ? "Multiple" : "Single";
        }

        private static String dataType(Object value) {
            if (value instanceof String) {
                return "Text";
            } else if (value instanceof Integer) {
                return "Int";
            } else if (value instanceof Long) {
                return "Bigint";
            } else if (value instanceof Double) {
                return "Double";
            } else if (value instanceof Boolean) {
                return "Boolean";
            }
            return value.getClass().getSimpleName();
        }
    }
}
