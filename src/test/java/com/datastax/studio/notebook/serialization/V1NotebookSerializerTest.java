/*
 * Round-trips a notebook through V1NotebookSerializer and compares the REST API JSON from before
 * and after, so any field the serializer drops or changes shows up as a JSON difference. The
 * notebook has one cell per result type, built from a small TinkerGraph, plus an error cell that
 * sets the engine, view type, error and full view settings. json evens out the two differences
 * that are expected: the map-valued vertex id and the order of subgraph elements.
 */
package com.datastax.studio.notebook.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.studio.common.errors.StudioError;
import com.datastax.studio.notebook.model.Notebook;
import com.datastax.studio.notebook.model.NotebookCell;
import com.datastax.studio.notebook.model.Result;
import com.datastax.studio.notebook.model.ViewSettings;
import com.datastax.studio.util.JacksonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.junit.jupiter.api.Test;

class V1NotebookSerializerTest {

    // The file keeps a DSE vertex id as its formatted string; all other ids are strings already.
    private static final String DSE_ID = "{\"community_id\":1,\"member_id\":0,\"~label\":\"person\"}";

    private final GraphTraversalSource g = TinkerGraph.open().traversal();
    /**
     * A TreeMap fixes the id's key order as community_id, member_id, ~label, the same order DSE_ID
     * spells out, so the text replacement in json matches. The name property has its own id and a
     * since meta-property, so property ids and meta-properties must survive as well.
     */
    private final Vertex alice = g.addV("person").property(T.id,
            new TreeMap<>(Map.of("~label", "person", "community_id", 1, "member_id", 0L)))
            .property(VertexProperty.Cardinality.single, "name", "alice", T.id, "p1", "since", 2010).next();
    private final Vertex studio = g.addV("software").property(T.id, "2")
            .property(VertexProperty.Cardinality.single, "name", "studio", T.id, "p2").next();
    /**
     * The edge has a string id and a double weight property.
     */
    private final Edge created = alice.addEdge("created", studio, T.id, "7", "weight", 0.5);

    @Test
    void roundTripKeepsCellsResultsErrorsAndViewSettings() throws Exception {
        Result vertices = new Result(list(alice), Result.Type.VERTEX, false, 12L, null, "r1");
        // Only this result carries a subgraph. Its elements are held in sets, whose order is not
        // fixed, so json sorts them.
        vertices.setGraph(Map.of("vertices", Set.of(alice, studio), "edges", Set.of(created)));
        // Every section of the view settings is non-null here, unlike the defaults that cell gives
        // the result cells.
        ViewSettings viewSettings = new ViewSettings(
                new ViewSettings.ChartSettings(list(new ViewSettings.ChartSettings.AxisSetting("x", "name", "Name")),
                        list(new ViewSettings.ChartSettings.AxisSetting("y", "weight", "Weight"))),
                new ViewSettings.GraphSettings("{{name}}", Map.of("person", "{{id}}"),
                        Map.of("p1", new ViewSettings.GraphSettings.XYPosition(1, 2)),
                        new ViewSettings.GraphSettings.XYPosition(3, 4), "req", 1.5),
                new ViewSettings.CodeSettings(true), new ViewSettings.ValidationSettings(false), 300, 120);

        // Each result type gets its own cell. The list result holds nulls and is marked truncated,
        // and the error cell sets the fields that the result cells leave at their defaults.
        Notebook notebook = Notebook.builder().id("nb").name("Notebook").connectionId("conn").favorite(true)
                .createdTime(Instant.ofEpochSecond(1000)).lastUsedTime(Instant.ofEpochSecond(2000))
                .addNotebookCell(cell("vertex", vertices))
                .addNotebookCell(cell("edge", new Result(list(created), Result.Type.EDGE, false)))
                .addNotebookCell(cell("property",
                        new Result(list(alice.property("name")), Result.Type.PROPERTY, false)))
                .addNotebookCell(cell("profile",
                        new Result(g.V().local(__.out()).profile().next(), Result.Type.PROFILE, false)))
                .addNotebookCell(cell("path", new Result(
                        list(g.V(alice).as("a").out().as("b").path().next()), Result.Type.PATH, false)))
                .addNotebookCell(cell("list", new Result(list(null, "x", null, 3L, null), Result.Type.LIST, true)))
                .addNotebookCell(cell("map",
                        new Result(list(Map.of("count", 3, "vertex", studio)), Result.Type.MAP, false)))
                .addNotebookCell(NotebookCell.builder().id("error").code("g.V(").language("gremlin").message("failed")
                        .status(NotebookCell.Status.ERROR).dataViewType(NotebookCell.DataViewType.GRAPH)
                        .gremlinExecutionEngine(NotebookCell.GremlinExecutionEngine.ANALYTIC)
                        .associatedError(Optional.of(new StudioError(404, 1006, "msg")))
                        .viewSettings(viewSettings).build())
                .build();

        // Equality is judged on the API's JSON rather than on the objects, so only fields that
        // this JSON includes are compared.
        assertEquals(json(notebook), json(roundTrip(notebook)));
    }

    private static Notebook roundTrip(Notebook notebook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Separate serializer instances for each direction, so nothing but the bytes passes from
        // serialize to deserialize.
        new V1NotebookSerializer().serialize(notebook, out);
        return new V1NotebookSerializer().deserialize(new ByteArrayInputStream(out.toByteArray()));
    }

    private static NotebookCell cell(String id, Result result) {
        // a stored cell always comes back with view settings, the defaults if it had none
        return NotebookCell.builder().id(id).result(result)
                .viewSettings(new ViewSettings(null, null, null, null, null, null)).build();
    }

    private static <T> List<T> list(T... values) {
        return Arrays.asList(values);
    }

    /** The REST API's JSON (GraphSON 1.0 for TinkerPop values), with subgraph elements sorted. */
    private static JsonNode json(Notebook notebook) throws Exception {
        // The replace turns the original's map-valued id into the string the file stores, so both
        // sides show the id in the same form.
        String json = JacksonUtil.JSON_MAPPER.writeValueAsString(notebook).replace(DSE_ID, "\"person:1:0\"");
        JsonNode tree = JacksonUtil.JSON_MAPPER.readTree(json);
        for (JsonNode cell : tree.get("cells")) {
            // path() gives missing nodes for cells without a result or graph, so the loop does
            // nothing for them. For the vertex cell it visits the vertices array and the edges
            // array.
            for (JsonNode elements : cell.path("result").path("graph")) {
                List<JsonNode> sorted = new ArrayList<>();
                elements.forEach(sorted::add);
                // Sorting by each element's JSON text gives both sides the same order, whatever
                // order their sets were iterated in.
                sorted.sort((a, b) -> a.toString().compareTo(b.toString()));
                ((ArrayNode) elements).removeAll().addAll(sorted);
            }
        }
        return tree;
    }
}
