/*
 * Tests the collector plugin commands: adding, listing, updating and deleting plugins from source;
 * loading stored plugins again when a server restarts on the same database; and refusing bad
 * sources with 400 while a failed save answers 500. runningPlugins reads the names straight from
 * CollectorService and sorts them, so the checks don't depend on load order. DemoPlugin shows up
 * in every running list checked here next to the added plugins.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;

class PluginCommandsTest {

    private static List<String> runningPlugins() {
        return CollectorService.getCollectorPlugins().stream().map(CollectorPlugin::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void pluginsAreAddedListedUpdatedDeletedAndLoadedAtStart() throws Exception {
        int port;
        String database;
        try (TestServer server = new TestServer(true)) {
            // Port and database URL are kept so that the second server below starts on the same
            // ones.
            port = server.port;
            database = server.database;
            assertEquals(200, server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("FirstPlugin"))).statusCode());
            assertEquals(200, server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("SecondPlugin"))).statusCode());

            // code_for is a pattern. The reply lists every plugin's name and description, but
            // source code only for names that match it.
            String list = server.send("GET", "/command/collector/get_plugins?code_for=First.*", null).body();
            assertTrue(list.contains("{\"name\":\"SecondPlugin\",\"description\":\"reads the price\"}"), list);
            assertTrue(list.contains("\"pluginSourceCodes\":{\"FirstPlugin\":\"import "), list);
            // %2B decodes to '+', so the pattern becomes Fir+st.*, which still matches
            // FirstPlugin.
            list = server.send("GET", "/command/collector/get_plugins?code_for=Fir%2Bst.*", null).body();
            assertTrue(list.contains("\"pluginSourceCodes\":{\"FirstPlugin\":\"import "), list);

            // a plugin that reads none of the pages still runs
            assertEquals(200, server.send("PUT", "/command/collector/add_plugin", Map.of("code",
                    TestServer.pluginSource("Elsewhere").replace("(\"price\") == null", "(\"nosuch\") == null"))).statusCode());
            // The edited init looks for an element the pages lack, yet the plugin is still in the
            // running list.
            assertTrue(runningPlugins().contains("Elsewhere"));
            assertEquals(200, server.send("POST", "/command/collector/delete_plugin", Map.of("name", "Elsewhere")).statusCode());

            // The new source declares another class, so the update replaces FirstPlugin by
            // ThirdPlugin.
            assertEquals(200, server.send("POST", "/command/collector/update_plugin",
                    Map.of("oldName", "FirstPlugin", "newCode", TestServer.pluginSource("ThirdPlugin"))).statusCode());
            assertEquals(200, server.send("POST", "/command/collector/delete_plugin", Map.of("name", "SecondPlugin")).statusCode());

            list = server.send("GET", "/command/collector/get_plugins", null).body();
            // With no code_for, pluginSourceCodes is empty, and only ThirdPlugin is left listed.
            assertEquals("{\"columns\":[\"name\",\"description\"],\"pluginInfos\":[{\"name\":\"ThirdPlugin\",\"description\":\"reads the price\"}],\"pluginSourceCodes\":{}}", list);
            assertEquals(List.of("DemoPlugin", "ThirdPlugin"), runningPlugins());
        }
        // a restart on the same database puts the stored plugin to work again
        try (TestServer server = new TestServer(port, database, true)) {
            // No add_plugin call is made here, so ThirdPlugin can only come from what the first
            // server stored.
            assertEquals(List.of("DemoPlugin", "ThirdPlugin"), runningPlugins());
        }
    }

    @Test
    void pluginsRunWithoutCollectors() throws Exception {
        // The server runs with no collectors, yet add and update still change the running list.
        try (TestServer server = new TestServer(false)) {
            assertEquals(200, server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("FirstPlugin"))).statusCode());
            assertEquals(200, server.send("POST", "/command/collector/update_plugin",
                    Map.of("oldName", "FirstPlugin", "newCode", TestServer.pluginSource("SecondPlugin"))).statusCode());
            assertEquals(List.of("DemoPlugin", "SecondPlugin"), runningPlugins());
        }
    }

    @Test
    void invalidPluginsAnswer400AndUnsavedOnes500() throws Exception {
        try (TestServer server = new TestServer(true)) {
            // No body, source that does not compile, a class that isn't a CollectorPlugin and an
            // empty name all count as invalid and answer 400.
            assertEquals(400, server.send("PUT", "/command/collector/add_plugin", null).statusCode());
            assertEquals(400, server.send("PUT", "/command/collector/add_plugin", Map.of("code", "public class Broken {")).statusCode());
            assertEquals(400, server.send("PUT", "/command/collector/add_plugin", Map.of("code", "public class NoPlugin {}")).statusCode());
            assertEquals(400, server.send("PUT", "/command/collector/add_plugin",
                    Map.of("code", TestServer.pluginSource("Nameless").replace("return \"Nameless\";", "return \"\";"))).statusCode());

            assertEquals(200, server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("Twice"))).statusCode());
            // The same plugin added again is accepted as source but not saved, which answers 500.
            assertEquals(500, server.send("PUT", "/command/collector/add_plugin", Map.of("code", TestServer.pluginSource("Twice"))).statusCode());
        }
    }

    @Test
    void loaderRefusesSourceWithoutClassOfTheType() {
        // Calls the loader directly: a class that compiles but doesn't implement CollectorPlugin
        // throws LoadingException, and the message names the missing type.
        PluginLoader.LoadingException exception = assertThrows(PluginLoader.LoadingException.class,
                () -> new PluginLoader().load("public class Other { public Other() {} }", CollectorPlugin.class));
        assertTrue(exception.getMessage().contains("no class of type"), exception.getMessage());
    }
}
