/*
 * Checks DSESchemaHandler.denormalizeSchema and graphsEqual against a small schema model held in a
 * TinkerGraph. schemaModel lays the schema out as a graph of its own: vertexLabel, propertyKey and
 * edgeLabel vertices joined by "of" edges. Each connection between labels gets one "incident"
 * vertex, linked from the out-label to the incident to the in-label, and from the incident to the
 * edge label. The tests expect denormalizing to give one vertex per vertex label, with a "props"
 * map of property types, and one edge per incident, carrying the edge's property types and the
 * edge label's cardinality. The weight type is a parameter, so two models can differ in exactly
 * one value.
 */
package com.datastax.studio.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.junit.jupiter.api.Test;

class DSESchemaHandlerTest {

    /** person -created-> software and software -created-> software; created edges carry a weight. */
    private static Graph schemaModel(String weightType) {
        TinkerGraph schema = TinkerGraph.open();
        Vertex person = schema.addVertex(T.label, "vertexLabel", "name", "person");
        Vertex software = schema.addVertex(T.label, "vertexLabel", "name", "software");
        // The same name key vertex is linked from both person and software, so both labels get the
        // same name entry in props.
        Vertex name = propertyKey(schema, "name", "Text", "Single");
        person.addEdge("of", name);
        person.addEdge("of", propertyKey(schema, "nickname", "Text", "Multiple"));
        software.addEdge("of", name);
        Vertex created = schema.addVertex(T.label, "edgeLabel", "name", "created", "cardinality", "Multiple");
        created.addEdge("of", propertyKey(schema, "weight", weightType, "Single"));
        // Each pair gives one incident vertex, with the first element as its out-label and the
        // second as its in-label.
        for (Vertex[] pair : new Vertex[][] {{person, software}, {software, software}}) {
            Vertex incident = schema.addVertex(T.label, "incident");
            pair[0].addEdge("incident", incident);
            incident.addEdge("incident", pair[1]);
            incident.addEdge("of", created);
        }
        return schema;
    }

    private static Vertex propertyKey(Graph schema, String name, String dataType, String cardinality) {
        return schema.addVertex(T.label, "propertyKey", "name", name, "dataType", dataType,
                "cardinality", cardinality);
    }

    @Test
    void denormalizeSchemaGivesLabelVerticesAndIncidentEdges() {
        Graph schema = DSESchemaHandler.denormalizeSchema(schemaModel("Double"));

        Map<String, Object> props = new HashMap<>();
        // The result's vertex labels are the schema's vertex label names, so props can be keyed by
        // label.
        schema.vertices().forEachRemaining(v -> props.put(v.label(), v.value("props")));
        Map<String, String> singleText = Map.of("type", "Text", "cardinality", "Single");
        assertEquals(Map.of(
                "person", Map.of("name", singleText, "nickname", Map.of("type", "Text", "cardinality", "Multiple")),
                "software", Map.of("name", singleText)), props);

        List<String> edges = new ArrayList<>();
        schema.edges().forEachRemaining(e -> {
            edges.add(e.outVertex().label() + "-" + e.label() + "->" + e.inVertex().label());
            Map<String, Object> edgeProps = new HashMap<>();
            e.properties().forEachRemaining(p -> edgeProps.put(p.key(), p.value()));
            // Edge properties map each property key name to its data type, plus "cardinality"
            // taken from the edge label: here weight maps to Double and cardinality to Multiple.
            assertEquals(Map.of("weight", "Double", "cardinality", "Multiple"), edgeProps);
        });
        // The edges are sorted because the test does not rely on the graph's iteration order; a
        // null comparator means natural String order.
        edges.sort(null);
        assertEquals(List.of("person-created->software", "software-created->software"), edges);
    }

    @Test
    void graphsEqualComparesContents() {
        Graph schema = DSESchemaHandler.denormalizeSchema(schemaModel("Double"));

        // Two nulls compare equal, while null against a graph compares unequal in either position.
        assertTrue(DSESchemaHandler.graphsEqual(null, null));
        assertFalse(DSESchemaHandler.graphsEqual(null, schema));
        assertFalse(DSESchemaHandler.graphsEqual(schema, null));
        // Two separately built graphs from the same model compare equal, so graphsEqual compares
        // contents, not identity; changing only the weight type from Double to Float makes them
        // unequal.
        assertTrue(DSESchemaHandler.graphsEqual(schema, DSESchemaHandler.denormalizeSchema(schemaModel("Double"))));
        assertFalse(DSESchemaHandler.graphsEqual(schema, DSESchemaHandler.denormalizeSchema(schemaModel("Float"))));
    }
}
