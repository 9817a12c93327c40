/*
 * Test harness shared by every test class. start boots the server once per JVM against a fresh
 * temporary user data folder, and the static helpers send JSON requests to it over one HttpClient.
 * call adds a status check and JSON parsing on top of send, and createConnection, createNotebook
 * and run are built on call. Tests must call start, usually in @BeforeAll, before any request,
 * because the helpers never start the server themselves.
 */
package com.datastax.studio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts Studio once for the test run, as its main does, with a temporary user data folder,
 * and talks to it over HTTP.
 */
public final class StudioServer {

    public static final String BASE = "http://localhost:" + StudioStandalone.PORT;
    public static final String EXAMPLE_CONNECTION = "2d3e5a84-6f1b-4b9e-9c57-0b7f4e1a9c21";
    public static final String EXAMPLE_NOTEBOOK = "a1f389c5-fdc2-4c03-a281-453b19d496db";

    public static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Null until the first start, so it doubles as the started flag: later calls return the same
     * folder without booting again.
     */
    private static Path userData;

    private StudioServer() {
    }

    /** Starts Studio on first call; answers the user data folder. */
    public static synchronized Path start() throws Exception {
        if (userData == null) {
            userData = Files.createTempDirectory("studio-test");
            // The property is set before the server runs, so the files the tests later read, such
            // as notebooks/admin and connections/admin, land under the temporary folder.
            System.setProperty("userData.baseDirectory", userData.toString());
            StudioStandalone.run(StudioStandalone.DEFAULT_UI_DIR, "src/main/webapp");
        }
        return userData;
    }

    public static HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends the request, expects the status and answers the JSON body. */
    public static JsonNode call(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> response = send(method, path, body);
        if (response.statusCode() != status) {
            // The message includes the actual body, so a failing test shows the server's own error
            // text.
            throw new AssertionError(String.format("%s %s answered %d, not %d: %s", method, path,
                    response.statusCode(), status, response.body()));
        }
        // An empty body, as a 204 answers, gives null instead of a parse error.
        return response.body().isEmpty() ? null : JSON.readTree(response.body());
    }

    /** A connection to the local Gremlin Server's graph. */
    public static JsonNode createConnection(String name, String graphName) throws Exception {
        return call(200, "POST", "/api/connections", JSON.createObjectNode().put("name", name)
                .put("graphName", graphName).set("connectionHosts", JSON.createArrayNode().add("localhost")).toString());
    }

    public static JsonNode createNotebook(String name, String connectionId) throws Exception {
        return call(200, "POST", "/api/notebooks",
                JSON.createObjectNode().put("name", name).put("connectionId", connectionId).toString());
    }

    /** Runs the cell with this code and engine and answers it once it no longer runs. */
    public static JsonNode run(String notebookId, String cellId, String code, String engine) throws Exception {
        String cellPath = "/api/notebooks/" + notebookId + "/cells/" + cellId;
        JsonNode running = call(200, "PUT", cellPath + "?action=execute",
                JSON.createObjectNode().put("code", code).put("gremlinExecutionEngine", engine).toString());
        // execute answers the cell already in RUNNING; any other status means the run never
        // started.
        if (!"RUNNING".equals(running.path("status").asText())) {
            throw new AssertionError("The cell does not run: " + running);
        }
        // Polls up to 600 times with 100 ms between polls, about 60 seconds in all. The cell is
        // answered as soon as its status leaves RUNNING, whatever that final status is.
        for (int i = 0; i < 600; i++) {
            JsonNode cell = call(200, "GET", cellPath, null);
            if (!"RUNNING".equals(cell.path("status").asText())) {
                return cell;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The cell still runs after a minute");
    }
}
