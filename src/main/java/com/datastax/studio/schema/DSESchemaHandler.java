/*
 * Converts a normalized schema graph, in which vertex labels, edge labels, property keys, indexes
 * and partitions are vertices linked by edges such as "of", "incident", "indexesBy" and
 * "partitionsBy", into a new TinkerGraph where each vertex label becomes a vertex and each
 * incident link becomes an edge, with their definitions held as nested maps in properties.
 * denormalizeSchema first copies the vertex labels and then adds edges between those copies, so
 * edge creation depends on the vertices already being there. graphsEqual compares two graphs by
 * their GraphSON text and treats two nulls as equal.
 */
package com.datastax.studio.schema;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.io.IoCore;
import org.apache.tinkerpop.gremlin.structure.io.Mapper;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONIo;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSESchemaHandler {

    private static final String VERTEX_LABEL = "vertexLabel";
    private static final String NAME = "name";
    private static final String OF = "of";
    private static final String DATA_TYPE = "dataType";
    private static final String INCIDENT = "incident";
    private static final String PROPERTY_KEY = "propertyKey";
    private static final String CARDINALITY = "cardinality";
    private static final String INDEXES_BY = "indexesBy";
    private static final String EDGE_INDEX = "edgeIndex";
    private static final String TYPE = "type";
    private static final String MATCHES_ON = "matchesOn";
    private static final String EDGE_LABEL = "edgeLabel";
    private static final String PROPS = "props";
    private static final String INDEXES = "indexes";
    private static final String PARTITIONS_BY = "partitionsBy";
    private static final String PARTITIONS = "partitions";
    private static final String ID = "id";
    private static final String ID_PROPS = "idProps";
    private static final String TTL = "ttl";
    private static final String DIRECTIONALITY = "directionality";
    private static final String META_PROPS = "metaProps";
    private static final String PROPERTY_INDEX = "propertyIndex";
    private static final String PROP_NAME = "propName";

    private static final Logger logger = LoggerFactory.getLogger(DSESchemaHandler.class);

    /**
     * Two null graphs are equal and one null graph is not; otherwise each graph is written as
     * GraphSON into an in-memory buffer and the two texts are compared, and an IOException while
     * writing is logged and reported as not equal.
     */
    public static boolean graphsEqual(Graph left, Graph right) {
        if(left == null) {
            return right == null;
        }
        else if (right == null) {
            return false;
        }

        /**
         * The graphs are compared by a simple string comparison of their GraphSON serializations.
         */

        OutputStream leftOutputStream = new ByteArrayOutputStream();
        OutputStream rightOutputStream = new ByteArrayOutputStream();

        Mapper leftMapper = ((GraphSONIo) left.io(IoCore.graphson())).mapper().create();
        Mapper rightMapper = ((GraphSONIo) right.io(IoCore.graphson())).mapper().create();

        // Write each graph with a mapper created from its own GraphSON io.
        try {
            ((GraphSONIo) left.io(IoCore.graphson())).writer().mapper(leftMapper).create().writeGraph(leftOutputStream, left);
            ((GraphSONIo) right.io(IoCore.graphson())).writer().mapper(rightMapper).create().writeGraph(rightOutputStream, right);
        } catch (IOException e) {
            logger.error("Unexpected exception during graph serialization:", e);
            return false;
        }

        return leftOutputStream.toString().equals(rightOutputStream.toString());

    }

    /**
     * The input schema is only read through traversals and the result is a freshly opened
     * TinkerGraph; vertex labels must be handled before edge labels because handleEdgeLabels finds
     * edge endpoints in the output by the ids copied here.
     */
    public static Graph denormalizeSchema(Graph schema) {
        GraphTraversalSource in = schema.traversal();
        TinkerGraph outSchema = TinkerGraph.open();
        GraphTraversalSource out = outSchema.traversal();
        handleVertexLabels(in, outSchema);
        handleEdgeLabels(in, out);
        return outSchema;
    }

    private static void handleVertexLabels(GraphTraversalSource in, TinkerGraph outSchema) {
        in.V().has(T.label, VERTEX_LABEL).forEachRemaining(vertexLabel -> {
            // The copy keeps the source vertex id so handleEdgeLabels can look it up with
            // out.V(id), and it takes the vertexLabel's name property as its label.
            Vertex v = outSchema.addVertex(T.id, vertexLabel.id(), T.label, vertexLabel.value(NAME));
            addIdProperties(in, vertexLabel, v);
            addProperties(in, vertexLabel, v);
            addIndexes(in, vertexLabel, v);
            addPartitions(in, vertexLabel, v);
            if (vertexLabel.properties(TTL).hasNext()) {
                // The TTL is held as a Duration in the source and stored as whole seconds, so a
                // 90-minute Duration becomes 5400 and any fraction of a second is dropped.
                v.property(TTL, ((Duration)vertexLabel.property(TTL).value()).getSeconds());
            }
        });
    }

    /**
     * Each partition reached by partitionsBy is recorded under its name with the name of the edge
     * label it matches on and its directionality; next() throws NoSuchElementException when a
     * partition has no matchesOn target, and a later partition with the same name replaces an
     * earlier one.
     */
    private static void addPartitions(GraphTraversalSource in, Vertex vertexLabel, Vertex v) {
        Map<String, Map> partitionDefs = new HashMap<>();
        in.V(vertexLabel.id()).out(PARTITIONS_BY).forEachRemaining(partitionV -> {
            Map<String, Object> partitionDef = new HashMap<>();
            String edgeLabelName = in.V(partitionV.id()).out(MATCHES_ON).next().value(NAME);
            partitionDef.put(EDGE_LABEL, edgeLabelName);
            partitionDef.put(DIRECTIONALITY, partitionV.value(DIRECTIONALITY));
            partitionDefs.put(partitionV.value(NAME), partitionDef);
        });
        // The partitions property is set only when at least one partition exists, so labels
        // without partitions carry no such property; the other add methods follow the same rule.
        if (partitionDefs.size() > 0) {
            v.property(PARTITIONS, partitionDefs);
        }
    }

    /**
     * Each incident vertex has an incoming incident edge from the out-side vertex label and an
     * outgoing one to the in-side vertex label, and an "of" edge to its edge label; one output
     * edge is made per incident vertex, so an edge label joining several pairs of vertex labels
     * yields several edges.
     */
    private static void handleEdgeLabels(GraphTraversalSource in, GraphTraversalSource out) {
        in.V().has(T.label, INCIDENT).forEachRemaining(incident -> {
            Object outVId = in.V(incident.id()).in(INCIDENT).next().id();
            Object inVId = in.V(incident.id()).out(INCIDENT).next().id();
            Vertex edgeLabel = in.V(incident.id()).out(OF).next();
            String edgeLabelName = edgeLabel.value(NAME);
            // next() throws if either endpoint id was not copied as a vertex by
            // handleVertexLabels.
            Edge e = out.V(outVId).next().addEdge(edgeLabelName, out.V(inVId).next());
            // valueMap returns a list for each key, so get(0) takes the first name and data type
            // of each property key, and the edge stores the data type as the value under the key's
            // name.
            in.V(edgeLabel.id()).out(OF).hasLabel(PROPERTY_KEY).<List<String>>valueMap(NAME, DATA_TYPE)
                    .forEachRemaining(m -> e.property(m.get(NAME).get(0), m.get(DATA_TYPE).get(0)));
            e.property(CARDINALITY, edgeLabel.value(CARDINALITY));
            if (edgeLabel.properties(TTL).hasNext()) {
                e.property(TTL, ((Duration)edgeLabel.property(TTL).value()).getSeconds());
            }
        });
    }

    /**
     * Id properties are property keys reached through "of" edges flagged id=true, stored as name
     * mapped to a map holding only the data type.
     */
    private static void addIdProperties(GraphTraversalSource in, Vertex vertexLabel, Vertex v) {
        Map<String, Map> propDefs = new HashMap<>();
        in.V(vertexLabel.id()).outE(OF).has(ID, true).inV().has(T.label, PROPERTY_KEY)
                .forEachRemaining(pVertex -> {
                    Map<String, Object> propDef = new HashMap<>();
                    propDef.put(TYPE, pVertex.value(DATA_TYPE));
                    propDefs.put(pVertex.value(NAME), propDef);
                });
        if (propDefs.size() > 0) {
            v.property(ID_PROPS, propDefs);
        }
    }

    /**
     * Regular properties are reached through "of" edges without id=true, which covers edges that
     * lack the id property as well as those set to false; each entry records type, cardinality,
     * optional TTL seconds and any meta-properties.
     */
    private static void addProperties(GraphTraversalSource in, Vertex vertexLabel, Vertex v) {
        Map<String, Map> propDefs = new HashMap<>();
        in.V(vertexLabel.id()).outE(OF).not(__.has(ID, true)).inV().has(T.label, PROPERTY_KEY)
                .forEachRemaining(pVertex -> {
                    Map<String, Object> propDef = new HashMap<>();
                    propDef.put(TYPE, pVertex.value(DATA_TYPE));
                    propDef.put(CARDINALITY, pVertex.value(CARDINALITY));
                    if (pVertex.properties(TTL).hasNext()) {
                        propDef.put(TTL, ((Duration) pVertex.property(TTL).value()).getSeconds());
                    }
                    Map<String, Object> metaProps = new HashMap<>();
                    // Meta-properties are property keys linked from the property key itself by
                    // "of", each recorded with its name and data type.
                    in.V(pVertex).out(OF).hasLabel(PROPERTY_KEY).forEachRemaining(metaPropVertex -> {
                        Map<String, Object> metaPropDef = new HashMap<>();
                        String name = metaPropVertex.value(NAME);
                        metaPropDef.put(NAME, name);
                        metaPropDef.put(TYPE, metaPropVertex.value(DATA_TYPE));
                        metaProps.put(name, metaPropDef);
                    });
                    if (metaProps.size() > 0) {
                        propDef.put(META_PROPS, metaProps);
                    }
                    propDefs.put(pVertex.value(NAME), propDef);
                });
        if (propDefs.size() > 0) {
            v.property(PROPS, propDefs);
        }
    }

    /**
     * The index type is chosen by the index vertex's label: an edge index records the edge label
     * it matches on, a property index records the property key that points to it through
     * indexesBy, and any other label copies the index's own type values, where the last one read
     * wins.
     */
    private static void addIndexes(GraphTraversalSource in, Vertex vertexLabel, Vertex v) {
        Map<String, Map> indexDefs = new HashMap<>();
        in.V(vertexLabel.id()).out(INDEXES_BY).forEachRemaining(index -> {
            Map<String, Object> indexDef = new HashMap<>();
            String indexName = (String)index.value(NAME);
            indexDef.put(NAME, indexName);
            if (index.label().equals(EDGE_INDEX)) {
                indexDef.put(TYPE, EDGE_INDEX);
                String edgeLabel = (String)in.V(index.id()).out(MATCHES_ON).hasLabel(EDGE_LABEL)
                        .values(NAME).next();
                indexDef.put(EDGE_LABEL, edgeLabel);
            } else if (index.label().equals(PROPERTY_INDEX)) {
                indexDef.put(TYPE, PROPERTY_INDEX);
                String vertexPropName = (String) in.V(index.id()).in(INDEXES_BY)
                        .hasLabel(PROPERTY_KEY).values(NAME).next();
                indexDef.put(PROP_NAME, vertexPropName);
            } else {
                index.values(TYPE).forEachRemaining(type -> indexDef.put(TYPE, type));
            }
            Map<String, Map<String, String>> props = new HashMap<>();
            // Each "of" edge from the index names one indexed property by its target vertex's
            // name, and the edge's own type, when present, is added beside it.
            in.V(index.id()).outE(OF).forEachRemaining(ofE -> {
                Map<String, String> prop = new HashMap<>();
                String propName = (String) ofE.inVertex().values(NAME).next();
                prop.put(NAME, propName);
                if (ofE.properties(TYPE).hasNext())
                    prop.put(TYPE, (String) ofE.values(TYPE).next());
                props.put(propName, prop);
            });
            indexDef.put(PROPS, props);
            indexDefs.put(indexName, indexDef);
        });
        if (indexDefs.size() > 0) {
            v.property(INDEXES, indexDefs);
        }
    }
}
