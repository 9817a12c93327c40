/*
 * Tests a running server's schema endpoints over HTTP: the schema JSON of a connection, and a
 * server-sent event stream of schema changes. The BeforeAll method starts the server and creates a
 * connection and a notebook. It keeps the notebook's first cell, which both tests reuse to run
 * Gremlin scripts that add vertices and so change the schema. The Events helper reads a stream on
 * another thread into a queue, one map of fields per event, and next takes events from that queue
 * within a 30-second limit. The stream test depends on event ids: a client that sends an earlier
 * id as Last-Event-ID expects the later changes to be sent again.
 */
package com.datastax.studio.schema;

import static com.datastax.studio.StudioServer.BASE;
import static com.datastax.studio.StudioServer.JSON;
import static com.datastax.studio.StudioServer.call;
import static com.datastax.studio.StudioServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.StudioServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SchemaServiceTest {

    /**
     * These are set once in start and shared by both tests, which add labels to the same
     * connection.
     */
    private static String connectionId;
    private static String notebookId;
    private static String cellId;

    @BeforeAll
    static void start() throws Exception {
        StudioServer.start();
        connectionId = StudioServer.createConnection("schema", "studio").get("id").asText();
        JsonNode notebook = StudioServer.createNotebook("schema", connectionId);
        notebookId = notebook.get("id").asText();
        cellId = notebook.get("cells").get(0).get("id").asText();
    }

    @Test
    void theSchemaDescribesLabelsPropertiesAndConnections() throws Exception {
        // This script gives author a text name and an integer born, and gives the wrote edge an
        // integer year; these are the types the assertions below look for.
        run(notebookId, cellId, "a = graph.addVertex(label, 'author', 'name', 'ann', 'born', 1970)\n"
                + "b = graph.addVertex(label, 'book', 'title', 'Graphs')\n"
                + "a.addEdge('wrote', b, 'year', 2001)", "REALTIME");
        JsonNode schema = call(200, "GET", "/api/connections/" + connectionId + "/schema", null);

        JsonNode author = labelled(schema.get("vertices"), "author");
        // Vertex property types sit under properties/props/0/value, in a map from property name to
        // an object holding type and cardinality.
        JsonNode props = author.at("/properties/props/0/value");
        assertEquals("Text", props.at("/name/type").asText());
        assertEquals("Int", props.at("/born/type").asText());
        assertEquals("Single", props.at("/born/cardinality").asText());
        JsonNode wrote = labelled(schema.get("edges"), "wrote");
        assertEquals("author", wrote.get("outVLabel").asText());
        assertEquals("book", wrote.get("inVLabel").asText());
        // Edge properties map a name straight to its type string, unlike vertex properties.
        assertEquals("Int", wrote.at("/properties/year").asText());
    }

    @Test
    void theStreamSendsTheSnapshotThenChangesAndReplaysFromTheLastEventId() throws Exception {
        String path = "/api/connections/" + connectionId + "/schema/stream";
        String lastSeen;
        try (Events events = new Events(path, null)) {
            // A stream opens with a snapshot event; after that, each added label should produce a
            // schema.changed event whose data contains the label.
            assertNotNull(events.next("snapshot"));
            String first = addLabel();
            Map<String, String> change = events.next("schema.changed");
            assertTrue(change.get("data").contains(first));
            String second = addLabel();
            Map<String, String> next = events.next("schema.changed");
            assertTrue(next.get("data").contains(second));

            // Replaying from the first change's id yields the second change, with the same id, as
            // its first non-heartbeat event: the events after the given id are sent, not the given
            // one.
            try (Events replay = new Events(path, change.get("id"))) {
                Map<String, String> replayed = replay.next(null);
                assertEquals("schema.changed", replayed.get("event"));
                assertEquals(next.get("id"), replayed.get("id"));
            }
            lastSeen = next.get("id");
        }

        // the changes made while no client listens are replayed to the one that comes back
        String last = null;
        // Three labels are added while no stream is open.
        for (int i = 0; i < 3; i++) {
            last = addLabel();
        }
        try (Events replay = new Events(path, lastSeen)) {
            // The loop skips replayed changes until it reaches the one holding the last label; if
            // that never comes, next throws after 30 s.
            while (!replay.next("schema.changed").get("data").contains(last)) {
                // an earlier change
            }
        }
    }

    private static String addLabel() throws Exception {
        // nanoTime makes each label new, so every call changes the schema and yields a change
        // event.
        String label = "label" + System.nanoTime();
        assertEquals("SUCCESS", run(notebookId, cellId, "graph.addVertex(label, '" + label + "')", "REALTIME")
                .get("status").asText());
        return label;
    }

    /**
     * Returns the first element whose label matches, and fails the test with the whole array shown
     * when none does.
     */
    private static JsonNode labelled(JsonNode elements, String label) {
        for (JsonNode element : elements) {
            if (label.equals(element.get("label").asText())) {
                return element;
            }
        }
        throw new AssertionError("No " + label + " in " + elements);
    }

    /** The events of a server-sent event stream, each a map of its fields. */
    private static final class Events implements AutoCloseable {
        /**
         * This queue is filled by the reading thread and drained by next on the test thread.
         */
        private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
        private final CompletableFuture<HttpResponse<Stream<String>>> response;

        Events(String path, String lastEventId) {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path));
            if (lastEventId != null) {
                request.header("Last-Event-ID", lastEventId);
            }
            // ofLines gives the body as a stream of lines that can be consumed as they arrive,
            // before the response ends.
            response = HttpClient.newHttpClient().sendAsync(request.build(), HttpResponse.BodyHandlers.ofLines());
            // thenAcceptAsync reads the stream on a pool thread, so the constructor returns at
            // once while forEach blocks there until the stream ends or is closed.
            response.thenAcceptAsync(lines -> {
                Map<String, String> event = new HashMap<>();
                lines.body().forEach(line -> {
                    // A blank line ends an event. A copy is queued because the same map is cleared
                    // and reused for the next event.
                    if (line.isEmpty()) {
                        received.add(new HashMap<>(event));
                        event.clear();
                    } else {
                        // The field name is the text before the first colon and the value is the
                        // trimmed text after it. A repeated field is joined without a separator,
                        // so data lines "a" and "b" give "ab".
                        int colon = line.indexOf(':');
                        event.merge(line.substring(0, colon), line.substring(colon + 1).trim(), (a, b) -> a + b);
                    }
                });
            });
        }

        /** The next event, skipping heartbeats; of the given name unless null. */
        Map<String, String> next(String name) throws InterruptedException {
            // The deadline is fixed once, so the 30 s covers all the skipped heartbeats together,
            // not each wait.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (true) {
                // poll gives null once the remaining time runs out, and that ends the wait with a
                // failure.
                Map<String, String> event = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (event == null) {
                    throw new AssertionError("No " + name + " event within 30 s");
                }
                if (!"heartbeat".equals(event.get("event")) && (name == null || name.equals(event.get("event")))) {
                    return event;
                }
            }
        }

        @Override
        public void close() {
            // The body is closed whenever the response arrives, which ends the reader's forEach;
            // close itself does not wait.
            response.thenAccept(lines -> lines.body().close());
        }
    }
}
