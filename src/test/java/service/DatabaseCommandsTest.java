/*
 * Exercises the database commands against a server without collectors, so no plugin writes rows
 * while they run. The first test compares the exact JSON of the query reply after inserts, an
 * update and a delete. The second test expects 400 for bad input and 500 for a statement the
 * database rejects.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DatabaseCommandsTest {

    private static final String QUERY = "/command/database/query?table=product";

    @Test
    void rowsAreInsertedQueriedUpdatedAndDeleted() throws Exception {
        try (TestServer server = new TestServer(false)) {
            assertEquals(200, server.send("PUT", "/command/database/insert",
                    Map.of("table", "product", "values", Map.of("id", "1", "name", "Demo product"))).statusCode());
            assertEquals(200, server.send("PUT", "/command/database/insert",
                    Map.of("table", "product", "values", Map.of("id", "2", "name", "Other product"))).statusCode());
            // Both rows sit in one table entry, and every value comes back as a string, id
            // included.
            assertEquals("[{\"table\":\"product\",\"entries\":[{\"id\":\"1\",\"name\":\"Demo product\"},{\"id\":\"2\",\"name\":\"Other product\"}]}]",
                    server.send("GET", QUERY, null).body());

            // oldRow selects only the row with id 2, and newRow sets only name, so id keeps its
            // value.
            assertEquals(200, server.send("POST", "/command/database/update_row",
                    Map.of("table", "product", "oldRow", Map.of("id", "2"), "newRow", Map.of("name", "Renamed"))).statusCode());
            // Both given values must match, so only row 1 is deleted.
            assertEquals(200, server.send("POST", "/command/database/delete_row",
                    Map.of("table", "product", "values", Map.of("id", "1", "name", "Demo product"))).statusCode());

            assertEquals("[{\"table\":\"product\",\"entries\":[{\"id\":\"2\",\"name\":\"Renamed\"}]}]",
                    server.send("GET", QUERY, null).body());
        }
    }

    @Test
    void invalidRequestsAnswer400AndFailingStatements500() throws Exception {
        try (TestServer server = new TestServer(false)) {
            assertEquals(400, server.send("GET", "/command/database/query?table=nosuch", null).statusCode());
            // price is not a column of product, so the request counts as invalid data and answers
            // 400, not 500.
            assertEquals(400, server.send("PUT", "/command/database/insert",
                    Map.of("table", "product", "values", Map.of("id", "1", "price", "2"))).statusCode());
            assertEquals(400, server.send("POST", "/command/database/delete_row", null).statusCode());

            Map<String, Object> row = Map.of("table", "product", "values", Map.of("id", "1"));
            assertEquals(200, server.send("PUT", "/command/database/insert", row).statusCode());
            // The same id inserted twice: the request is valid, but the database refuses the
            // second row, which answers 500.
            assertEquals(500, server.send("PUT", "/command/database/insert", row).statusCode());
        }
    }
}
