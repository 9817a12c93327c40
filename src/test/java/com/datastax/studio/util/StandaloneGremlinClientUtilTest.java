/*
 * Starts the server, then runs StandaloneGremlinClientUtil's main in a child JVM that uses the
 * same Java home, JVM arguments and class path as the test. The test expects exit code 0 and
 * output holding a traversal explanation with a VertexStep(BOTH,vertex). It then creates a
 * connection of kind "MULTI_META" and expects g.V().count() to succeed in a notebook cell on it.
 */
package com.datastax.studio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.StudioServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StandaloneGremlinClientUtilTest {

    @Test
    void createsMultiMetaAndExplainsATraversal() throws Exception {
        StudioServer.start();
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Passing on the test JVM's input arguments gives the child the same system properties and
        // options.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(StandaloneGremlinClientUtil.class.getName());
        // Merging stderr into stdout puts errors into the captured output. Reading all of it
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        // The captured output is the failure message, so a failing run shows what the child
        // printed.
        assertTrue(output.contains("Traversal Explanation") && output.contains("VertexStep(BOTH,vertex)"), output);

        String connectionId = StudioServer.createConnection("multi meta", "MULTI_META").get("id").asText();
        JsonNode notebook = StudioServer.createNotebook("multi meta", connectionId);
        JsonNode cell = StudioServer.run(notebook.get("id").asText(), notebook.at("/cells/0/id").asText(),
                "g.V().count()", "REALTIME");
        assertEquals("SUCCESS", cell.get("status").asText(), cell.toString());
    }
}
