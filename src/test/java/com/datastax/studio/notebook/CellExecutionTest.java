/*
 * Runs Gremlin through the notebook REST API and checks what comes back: the result type,
 * truncation, the subgraph attached to vertex and edge results, the analytic engine, errors,
 * cancellation and refused requests. All tests share the one cell created in @BeforeAll, and each
 * run sends its own code and engine.
 */
package com.datastax.studio.notebook;

import static com.datastax.studio.StudioServer.call;
import static com.datastax.studio.StudioServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.StudioServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CellExecutionTest {

    private static String notebookId;
    private static String cellId;
    private static String cellPath;

    @BeforeAll
    static void start() throws Exception {
        StudioServer.start();
        String connectionId = StudioServer.createConnection("cells", "studio").get("id").asText();
        JsonNode notebook = StudioServer.createNotebook("cells", connectionId);
        notebookId = notebook.get("id").asText();
        cellId = notebook.get("cells").get(0).get("id").asText();
        cellPath = "/api/notebooks/" + notebookId + "/cells/" + cellId;
        // Seeds three runner vertices and two passes edges, ann to bob and bob to cid, only if no
        // runner exists yet. Repeated starts against the shared studio graph therefore add no
        // duplicates.
        run(notebookId, cellId, "if (!g.V().hasLabel('runner').hasNext()) {\n"
                + "  a = graph.addVertex(label, 'runner', 'name', 'ann')\n"
                + "  b = graph.addVertex(label, 'runner', 'name', 'bob')\n"
                + "  c = graph.addVertex(label, 'runner', 'name', 'cid')\n"
                + "  a.addEdge('passes', b, 'leg', 1)\n"
                + "  b.addEdge('passes', c, 'leg', 2)\n"
                + "}", "REALTIME");
    }

    @Test
    void verticesComeWithTheEdgesBetweenThem() throws Exception {
        JsonNode cell = run(notebookId, cellId, "g.V().hasLabel('runner').has('name', within('ann', 'bob'))", "REALTIME");
        assertEquals("SUCCESS", cell.get("status").asText());
        JsonNode result = cell.get("result");
        assertEquals("VERTEX", result.get("type").asText());
        // Two vertices match. The graph section also carries the single edge between them, ann to
        // bob, but not bob's edge to cid.
        assertEquals(2, result.get("value").size());
        assertFalse(result.get("truncated").asBoolean());
        assertTrue(result.get("duration").isNumber());
        JsonNode graph = result.get("graph");
        assertEquals(2, graph.get("vertices").size());
        assertEquals(1, graph.get("edges").size());
        assertEquals("passes", graph.get("edges").get(0).get("label").asText());
    }

    @Test
    void edgesComeWithTheirVertices() throws Exception {
        JsonNode result = run(notebookId, cellId, "g.E().hasLabel('passes')", "REALTIME").get("result");
        assertEquals("EDGE", result.get("type").asText());
        Set<String> names = new HashSet<>();
        // GraphSON keeps each vertex property as a list of values, so the name is at index 0.
        result.get("graph").get("vertices").forEach(v -> names.add(v.at("/properties/name/0/value").asText()));
        // The two edges together touch all three runners, so each runner appears among the
        // vertices.
        assertEquals(Set.of("ann", "bob", "cid"), names);
        assertEquals(2, result.get("graph").get("edges").size());
    }

    @Test
    void resultsAreTypedAndTruncatedAtTheLimit() throws Exception {
        // 1..1001 yields 1001 numbers; the result keeps 1000 of them and sets truncated.
        JsonNode many = run(notebookId, cellId, "1..1001", "REALTIME").get("result");
        assertEquals("NUMBER", many.get("type").asText());
        assertEquals(1000, many.get("value").size());
        assertTrue(many.get("truncated").asBoolean());
        // A mix of a number and a string is typed HETEROGENEOUS, and a traversal with no results
        // is EMPTY.
        assertEquals("HETEROGENEOUS", run(notebookId, cellId, "g.inject(1, 'a')", "REALTIME").at("/result/type").asText());
        assertEquals("EMPTY", run(notebookId, cellId, "g.V().has('name', 'nobody')", "REALTIME").at("/result/type").asText());
        assertEquals("PATH", run(notebookId, cellId, "g.V().has('name', 'ann').out().path()", "REALTIME").at("/result/type").asText());
        assertEquals("MAP", run(notebookId, cellId, "g.V().hasLabel('runner').groupCount().by('name')", "REALTIME").at("/result/type").asText());
    }

    @Test
    void theAnalyticEngineRunsOnTheGraphComputer() throws Exception {
        // True only when the traversal source holds VertexProgramStrategy, the strategy TinkerPop
        // adds when traversals run on a graph computer.
        String usesComputer = "g.getStrategies().toList().any { it.getClass().getSimpleName() == 'VertexProgramStrategy' }";
        assertEquals("[true]", run(notebookId, cellId, usesComputer, "ANALYTIC").at("/result/value").toString());
        assertEquals("[false]", run(notebookId, cellId, usesComputer, "REALTIME").at("/result/value").toString());
        JsonNode count = run(notebookId, cellId, "g.V().hasLabel('runner').count()", "ANALYTIC");
        assertEquals("[3]", count.at("/result/value").toString());
    }

    @Test
    void aGremlinErrorEndsTheCellInError() throws Exception {
        JsonNode cell = run(notebookId, cellId, "g.V().noSuchStep()", "REALTIME");
        assertEquals("ERROR", cell.get("status").asText());
        assertTrue(cell.get("msg").asText().contains("noSuchStep"));
        assertEquals(500, cell.at("/errorDetails/status").asInt());
        // The message is carried both as msg and in errorDetails, and no result is kept.
        assertEquals(cell.get("msg"), cell.at("/errorDetails/message"));
        assertTrue(cell.get("result").isNull());
    }

    @Test
    void aCancelledRunStaysCancelled() throws Exception {
        // The code sleeps for 20 seconds, far longer than the waits here; the half second lets the
        // run start before cancel is sent.
        call(200, "PUT", cellPath + "?action=execute", "{\"code\":\"Thread.sleep(20000); 1\"}");
        Thread.sleep(500);
        assertEquals("CANCELLED", call(200, "PUT", cellPath + "?action=cancel", "{}").get("status").asText());
        // Reading again a second later shows that CANCELLED is kept and not replaced while the
        // code is still sleeping.
        Thread.sleep(1000);
        assertEquals("CANCELLED", call(200, "GET", cellPath, null).get("status").asText());
    }

    @Test
    void unknownActionsAndCellsWithoutCodeAreRefused() throws Exception {
        // An unknown action and an execute with null code both get 400.
        call(400, "PUT", cellPath + "?action=explode", "{}");
        call(400, "PUT", cellPath + "?action=execute", "{\"code\":null}");
    }
}
