/*
 * Drives the notebook REST API through a server that is started once for the class, covering
 * creating, reading, editing, listing and deleting notebooks and adding, moving and deleting their
 * cells. Each test builds its JSON bodies by hand and passes each request to StudioServer.call
 * together with the status it expects back. It then reads ids out of the JsonNode replies. idsOf
 * turns a reply array into its ids in order, so orderings can be compared as lists. Every test
 * creates its own notebooks, and the listing test scopes its queries to a fresh connection id.
 */
package com.datastax.studio.notebook.service;

import static com.datastax.studio.StudioServer.EXAMPLE_CONNECTION;
import static com.datastax.studio.StudioServer.call;
import static com.datastax.studio.StudioServer.createNotebook;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.datastax.studio.StudioServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotebookServiceTest {

    @BeforeAll
    static void start() throws Exception {
        StudioServer.start();
    }

    @Test
    void createOpenEditAndDeleteANotebook() throws Exception {
        // A name alone and a connection id alone are each expected to get 400, so creating a
        // notebook needs both fields.
        call(400, "POST", "/api/notebooks", "{\"connectionId\":\"" + EXAMPLE_CONNECTION + "\"}");
        call(400, "POST", "/api/notebooks", "{\"name\":\"no connection\"}");
        // One cell is sent but the reply holds two, with the sent cell first; the test does not
        // check the second cell.
        JsonNode given = call(200, "POST", "/api/notebooks", "{\"name\":\"given cells\",\"connectionId\":\""
                + EXAMPLE_CONNECTION + "\",\"cells\":[{\"code\":\"g.V()\",\"language\":\"gremlin\"}]}");
        assertEquals(2, given.get("cells").size());
        assertEquals("g.V()", given.get("cells").get(0).get("code").asText());

        JsonNode created = createNotebook("lifecycle", EXAMPLE_CONNECTION);
        String path = "/api/notebooks/" + created.get("id").asText();
        // A notebook created without cells starts with one gremlin cell whose code is empty.
        assertEquals(1, created.get("cells").size());
        JsonNode cell = created.get("cells").get(0);
        assertEquals("gremlin", cell.get("language").asText());
        assertEquals("", cell.get("code").asText());
        assertEquals("lifecycle", call(200, "GET", path, null).get("name").asText());

        JsonNode edited = call(200, "PUT", path, "{\"name\":\"renamed\",\"favorite\":true,\"cells\":[]}");
        assertEquals("renamed", edited.get("name").asText());
        assertTrue(edited.get("favorite").asBoolean());
        assertEquals(cell.get("id"), edited.get("cells").get(0).get("id"));
        // A body naming a different, random id is expected to be rejected with 400.
        call(400, "PUT", path, "{\"id\":\"" + UUID.randomUUID() + "\"}");

        call(204, "DELETE", path, null);
        JsonNode error = call(404, "GET", path, null);
        // Error replies carry their HTTP status in a "status" field of the JSON body.
        assertEquals(404, error.get("status").asInt());
    }

    @Test
    void listSummariesByFavoriteConnectionAndLastUse() throws Exception {
        // A random connection id keeps notebooks left on the shared server by other tests out of
        // the filtered lists.
        String connection = UUID.randomUUID().toString();
        List<String> ids = new ArrayList<>();
        for (String name : new String[] {"first", "second", "third"}) {
            ids.add(createNotebook(name + connection, connection).get("id").asText());
            // The 5 ms pause gives each notebook a distinct last-used time, so ascending order
            // equals creation order.
            Thread.sleep(5);
        }
        // This favorite-only update does not move the second notebook: the ascending list below
        // still follows creation order.
        call(200, "PUT", "/api/notebooks/" + ids.get(1), "{\"favorite\":true}");

        JsonNode ascending = call(200, "GET", "/api/notebooks?connections=" + connection + "&lastUsed=ASC", null);
        assertEquals(ids, idsOf(ascending));
        // List entries are summaries and carry no cells.
        assertFalse(ascending.get(0).has("cells"));
        // Descending with limit 2 keeps the two newest, third then second.
        JsonNode descending = call(200, "GET", "/api/notebooks?connections=" + connection + "&lastUsed=DESC&limit=2", null);
        assertEquals(List.of(ids.get(2), ids.get(1)), idsOf(descending));
        // This filter is not scoped to the test's connection, so the test checks only that the
        // list contains the second notebook and that every entry is flagged favorite.
        JsonNode favorites = call(200, "GET", "/api/notebooks?favorites=true", null);
        assertTrue(idsOf(favorites).contains(ids.get(1)));
        favorites.forEach(notebook -> assertTrue(notebook.get("favorite").asBoolean()));
        // A limit of 0 is expected to be rejected.
        call(400, "GET", "/api/notebooks?limit=0", null);
    }

    @Test
    void addGetMoveAndDeleteCells() throws Exception {
        JsonNode notebook = createNotebook("cell moves", EXAMPLE_CONNECTION);
        String path = "/api/notebooks/" + notebook.get("id").asText();
        String first = notebook.get("cells").get(0).get("id").asText();

        // Without a position the cell is appended, giving [first, last]; position 0 inserts at the
        // top, giving [top, first, last]; position 9 exceeds the three cells and gets 400.
        String last = call(200, "POST", path + "/cells", "{\"code\":\"1\",\"language\":\"gremlin\"}").get("id").asText();
        String top = call(200, "POST", path + "/cells?position=0", "{\"code\":\"0\",\"language\":\"gremlin\"}").get("id").asText();
        call(400, "POST", path + "/cells?position=9", "{\"code\":\"9\",\"language\":\"gremlin\"}");
        assertEquals(List.of(top, first, last), idsOf(call(200, "GET", path, null).get("cells")));
        assertEquals("1", call(200, "GET", path + "/cells/" + last, null).get("code").asText());

        // One PUT both edits and moves: taking top out of [top, first, last] leaves [first, last],
        // and inserting it at index 2 gives [first, last, top].
        JsonNode moved = call(200, "PUT", path + "/cells/" + top + "?position=2", "{\"code\":\"moved\"}");
        assertEquals("moved", moved.get("code").asText());
        assertEquals(List.of(first, last, top), idsOf(call(200, "GET", path, null).get("cells")));

        call(204, "DELETE", path + "/cells/" + last, null);
        assertEquals(List.of(first, top), idsOf(call(200, "GET", path, null).get("cells")));
        call(404, "GET", path + "/cells/" + last, null);
    }

    /**
     * Keeps the array's order, so the result can be compared with an expected ordering.
     */
    private static List<String> idsOf(JsonNode array) {
        List<String> ids = new ArrayList<>();
        array.forEach(node -> ids.add(node.get("id").asText()));
        return ids;
    }
}
