/*
 * End-to-end checks against the shared server. The UI folder serves one page for both the root and
 * unknown paths. The example notebook and its connection exist in the user data folder, and each
 * example cell runs successfully. A deleted example is not recreated when the file repositories
 * start again on the same folder.
 */
package com.datastax.studio;

import static com.datastax.studio.StudioServer.EXAMPLE_CONNECTION;
import static com.datastax.studio.StudioServer.EXAMPLE_NOTEBOOK;
import static com.datastax.studio.StudioServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.common.serialization.DefaultSerializerRegistry;
import com.datastax.studio.conf.StudioConfiguration;
import com.datastax.studio.connections.persistence.FileConnectionRepository;
import com.datastax.studio.notebook.repository.FileNotebookRepository;
import com.datastax.studio.security.Crypter;
import com.datastax.studio.security.SecurityProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

class StudioStandaloneTest {

    private static Path userData;

    @BeforeAll
    static void start() throws Exception {
        userData = StudioServer.start();
    }

    @Test
    void theUiFolderAnswersItsPageAndUnknownPaths() throws Exception {
        HttpResponse<String> page = StudioServer.send("GET", "/", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("DataStax Studio"));
        // An unknown path falls back to the same page body as the root instead of an error.
        assertEquals(page.body(), StudioServer.send("GET", "/no/such/page", null).body());
    }

    @Test
    void theExamplesAreCopiedOnceAndTheirCellsRun() throws Exception {
        Path notebooks = userData.resolve("notebooks/admin");
        // A hidden file named after the example notebook, with the .example suffix, must sit
        // beside it in the admin user's folder.
        assertTrue(Files.exists(notebooks.resolve("." + EXAMPLE_NOTEBOOK + ".example")));
        // the example notebook, plain JSON, is stored again with its serializer's header
        assertTrue(new String(Files.readAllBytes(notebooks.resolve(EXAMPLE_NOTEBOOK))).startsWith("json_notebook_v1"));
        JsonNode example = call(200, "GET", "/api/notebooks/" + EXAMPLE_NOTEBOOK, null);
        // The copied example starts with lastUsed equal to created.
        assertEquals(example.get("created"), example.get("lastUsed"));
        assertEquals("studio", call(200, "GET", "/api/connections/" + EXAMPLE_CONNECTION, null).get("graphName").asText());
        for (JsonNode cell : example.get("cells")) {
            // Each stored cell is run through the API with its own code on the realtime engine and
            // must end in SUCCESS; the cell JSON becomes the failure message.
            JsonNode ran = StudioServer.run(EXAMPLE_NOTEBOOK, cell.get("id").asText(), cell.get("code").asText(), "REALTIME");
            assertEquals("SUCCESS", ran.get("status").asText(), ran.toString());
        }

        // a deleted example does not come back when the repositories start again
        call(204, "DELETE", "/api/notebooks/" + EXAMPLE_NOTEBOOK, null);
        // A separate Spring context holding only the properties, serializer registry, crypto and
        // file repositories repeats their startup on the same folder without restarting the HTTP
        // server. try-with-resources closes it again.
        try (AnnotationConfigApplicationContext repositories = new AnnotationConfigApplicationContext()) {
            repositories.registerBean(PropertySourcesPlaceholderConfigurer.class, StudioConfiguration::properties);
            repositories.register(DefaultSerializerRegistry.class, SecurityProperties.class, Crypter.class,
                    FileConnectionRepository.class, FileNotebookRepository.class);
            repositories.refresh();
        }
        // After that startup, neither the file nor the API resource is back, so the example was
        // not copied a second time.
        assertFalse(Files.exists(notebooks.resolve(EXAMPLE_NOTEBOOK)));
        call(404, "GET", "/api/notebooks/" + EXAMPLE_NOTEBOOK, null);
    }
}
