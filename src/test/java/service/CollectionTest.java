/*
 * End-to-end tests of price collection. Each test starts a TestServer, adds a plugin or switches
 * on demo mode through the HTTP commands, then polls the product_price table through the query
 * command until the expected prices appear. storedPrices reads one query reply and checks that
 * every row is for product 1 in EUR. waitForPrices repeats that read every half second. The last
 * test checks the listing of plugin pages and its filters.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

class CollectionTest {

    private static JsonArray query(TestServer server, String path) throws Exception {
        return JsonParser.parseString(server.send("GET", path, null).body()).getAsJsonArray();
    }

    private static Set<String> storedPrices(TestServer server) throws Exception {
        Set<String> prices = new HashSet<>();
        // The query reply is an array of table entries; get(0) is the product_price entry, whose
        // entries array holds one object per row.
        for (JsonElement row : query(server, "/command/database/query?table=product_price").get(0).getAsJsonObject().getAsJsonArray("entries")) {
            assertEquals("1", row.getAsJsonObject().get("product_id").getAsString());
            assertEquals("EUR", row.getAsJsonObject().get("currency_id").getAsString());
            // A set, so a price stored many times counts once; a size above one therefore means
            // two distinct prices.
            prices.add(row.getAsJsonObject().get("price").getAsString());
        }
        return prices;
    }

    /**
     * Waits, at most 20 seconds, until the stored prices pass the test
     */
    private static boolean waitForPrices(TestServer server, Predicate<Set<String>> test) throws Exception {
        // Forty tries with 500 ms pauses make the 20-second bound; a false result fails the
        // caller's assertTrue.
        for (int i = 0; i < 40; i++) {
            if (test.test(storedPrices(server))) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    @Test
    void pricesAreStoredAsThePageChanges() throws Exception {
        try (TestServer server = new TestServer(true)) {
            server.insertDemoProductAndCurrency();
            server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("PricePlugin")));

            // the page shows 19.99 when loaded, then its script changes the price
            assertTrue(waitForPrices(server, prices -> prices.contains("19.99")));
            // A second distinct price shows that the value set by the script was stored besides
            // 19.99.
            assertTrue(waitForPrices(server, prices -> prices.size() > 1));
        }
    }

    @Test
    void demoModeStoresTheDemoPluginsPrices() throws Exception {
        try (TestServer server = new TestServer(true)) {
            server.insertDemoProductAndCurrency();
            // A POST with no body is refused with 400 before the valid calls below.
            assertEquals(400, server.send("POST", "/command/collector/demo_mode", null).statusCode());

            // no plugin but the demo plugin exists, and it extracts only in demo mode
            assertEquals(200, server.send("POST", "/command/collector/demo_mode", Map.of("demoMode", true)).statusCode());
            assertEquals("true", server.send("GET", "/command/collector/demo_mode", null).body());
            assertTrue(waitForPrices(server, prices -> !prices.isEmpty()));

            assertEquals(200, server.send("POST", "/command/collector/demo_mode", Map.of("demoMode", false)).statusCode());
            assertEquals("false", server.send("GET", "/command/collector/demo_mode", null).body());
        }
    }

    @Test
    void pluginPagesAreFiltered() throws Exception {
        try (TestServer server = new TestServer(true)) {
            server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("PagePlugin")));
            String path = "/command/collector/show_collector_plugin_page";

            // With no parameters the listing has two pages. Matching all four filters leaves the
            // one demo page holding the price span, and a currency that nothing uses leaves none.
            assertEquals(2, query(server, path).size());
            JsonArray pages = query(server, path + "?query_url=demo_page&product_name=Demo&currency=Euro&plugin_name=PagePlugin");
            assertEquals(1, pages.size());
            assertTrue(pages.get(0).getAsJsonObject().get("page").getAsString().contains("<span id=\"price\">"));
            assertEquals(0, query(server, path + "?currency=Dollar").size());
        }
    }
}
