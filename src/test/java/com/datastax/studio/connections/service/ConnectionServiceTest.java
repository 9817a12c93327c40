/*
 * Exercises the connections REST API on the shared server. It covers validation, storage with an
 * encrypted password, listing, partial edits, deletion, and reading an older stored password. It
 * then shows that edits and deletion reach a notebook that uses the connection. The tests read
 * files directly under the user data folder that StudioServer.start returned.
 */
package com.datastax.studio.connections.service;

import static com.datastax.studio.StudioServer.call;
import static com.datastax.studio.StudioServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.StudioServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectionServiceTest {

    private static Path userData;

    @BeforeAll
    static void start() throws Exception {
        userData = StudioServer.start();
    }

    @Test
    void createReadEditAndDeleteAConnection() throws Exception {
        // Each of these bodies breaks one rule and must get 400: no name, no hosts, port 0, or a
        // password without a username.
        call(400, "POST", "/api/connections", "{\"connectionHosts\":[\"localhost\"],\"graphName\":\"g\"}");
        call(400, "POST", "/api/connections", "{\"name\":\"no hosts\",\"graphName\":\"g\"}");
        call(400, "POST", "/api/connections", "{\"name\":\"bad port\",\"port\":0,\"connectionHosts\":[\"localhost\"],\"graphName\":\"g\"}");
        call(400, "POST", "/api/connections", "{\"name\":\"no user\",\"password\":\"p\",\"connectionHosts\":[\"localhost\"],\"graphName\":\"g\"}");

        JsonNode created = call(200, "POST", "/api/connections",
                "{\"name\":\"secured\",\"username\":\"ann\",\"password\":\"s3cret\",\"connectionHosts\":[\"localhost\"],\"graphName\":\"studio\"}");
        String id = created.get("id").asText();
        String path = "/api/connections/" + id;
        // The stored file starts with a version header and must not hold the plain password, while
        // the API still answers the password decrypted.
        String stored = new String(Files.readAllBytes(userData.resolve("connections/admin/" + id)), StandardCharsets.UTF_8);
        assertTrue(stored.startsWith("json_connection_v1"));
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", call(200, "GET", path, null).get("password").asText());
        // The list is scanned instead of checked by size, because it also holds the example
        // connection and those created by other test classes on the same server.
        boolean listed = false;
        for (JsonNode connection : call(200, "GET", "/api/connections", null)) {
            listed |= id.equals(connection.get("id").asText());
        }
        assertTrue(listed);

        // A PUT carrying only port is merged into the stored connection, so the password and the
        // other fields survive it.
        JsonNode edited = call(200, "PUT", path, "{\"port\":9043}");
        assertEquals(9043, edited.get("port").asInt());
        assertEquals("s3cret", edited.get("password").asText());
        assertEquals(9043, call(200, "GET", path, null).get("port").asInt());
        // An edit that tries to change the id is refused.
        call(400, "PUT", path, "{\"id\":\"" + UUID.randomUUID() + "\"}");

        call(204, "DELETE", path, null);
        // Even the 404 answers a JSON body that repeats the status.
        assertEquals(404, call(404, "GET", path, null).get("status").asInt());

        // a password that the first version of the encryption stored
        String older = UUID.randomUUID().toString();
        // Written straight into the admin folder as plain JSON without the serializer header, in
        // the older encrypted form. Reading it through the API must still decrypt it to the text
        // asserted below.
        Files.write(userData.resolve("connections/admin/" + older), ("{\"id\":\"" + older + "\",\"name\":\"older\","
                + "\"username\":\"ann\",\"password\":\"AAOrsgrIkHTl+DbhJc7Kb3fBu/kJGrG0si0uPbCjcqqVDO==\","
                + "\"connectionHosts\":[\"localhost\"],\"graphName\":\"studio\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals("v1 s3cret", call(200, "GET", "/api/connections/" + older, null).get("password").asText());
    }

    @Test
    void editingOrDeletingAConnectionDropsItsClient() throws Exception {
        String connectionId = StudioServer.createConnection("changing", "studio").get("id").asText();
        String connectionPath = "/api/connections/" + connectionId;
        JsonNode notebook = StudioServer.createNotebook("changing", connectionId);
        String notebookId = notebook.get("id").asText();
        String cellId = notebook.get("cells").get(0).get("id").asText();
        String count = "g.V().limit(1).count()";
        // The first run ensures the graph has a vertex and creates a graph named empty. That is
        // why the count reads [1] here and [0] after switching.
        JsonNode first = run(notebookId, cellId, "if (!g.V().hasNext()) graph.addVertex('seed')\n"
                + "system.graph('empty').ifNotExists().create()\n" + count, "REALTIME");
        assertEquals("[1]", first.at("/result/value").toString());

        // Each graphName change must be seen by the next run, so the client built for the old
        // settings cannot be reused.
        call(200, "PUT", connectionPath, "{\"graphName\":\"empty\"}");
        assertEquals("[0]", run(notebookId, cellId, count, "REALTIME").at("/result/value").toString());
        call(200, "PUT", connectionPath, "{\"graphName\":\"missing\"}");
        JsonNode cell = run(notebookId, cellId, count, "REALTIME");
        assertEquals("ERROR", cell.get("status").asText());
        // A graph that does not exist ends the cell in ERROR with a 404 whose message names the
        // graph.
        assertEquals(404, cell.at("/errorDetails/status").asInt());
        assertTrue(cell.get("msg").asText().contains("missing"));

        call(204, "DELETE", connectionPath, null);
        // Once the connection is deleted, the notebook that still points at it fails its runs with
        // 404.
        assertEquals(404, run(notebookId, cellId, count, "REALTIME").at("/errorDetails/status").asInt());
    }
}
