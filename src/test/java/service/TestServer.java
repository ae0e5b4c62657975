/*
 * Starts the server through Main.start with settings written as JSON, and sends it JSON requests
 * through java.net.http. The collectors setting holds one collector for Demo product in Euro that
 * reads the server's own demo page, or no collector at all. CollectorService keeps static state,
 * so it is reset before each start and after each stop, and one test's plugins don't carry into
 * the next. The one-argument constructor picks a free port and a fresh in-memory database; the
 * three-argument one lets a test reuse both.
 */
package service;

import com.google.gson.Gson;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jetty.server.Server;

import service.collector.CollectorService;

/**
 * The server as Main starts it, on a free port with an in-memory database, and requests to it
 */
class TestServer implements AutoCloseable {

    final int port;
    final String database;
    private final Server server;

    /**
     * @param withCollector whether to collect 'Demo product' in 'Euro' from the demo page
     */
    TestServer(boolean withCollector) throws Exception {
        // The nanoTime suffix gives each server its own database name, such as
        // jdbc:h2:mem:test123456.
        this(freePort(), "jdbc:h2:mem:test" + System.nanoTime(), withCollector);
    }

    TestServer(int port, String database, boolean withCollector) throws Exception {
        // Reset before starting, so the new server begins without collectors or plugins left by an
        // earlier one.
        CollectorService.reset();
        this.port = port;
        this.database = database;
        // The queryURL uses this server's port, so the collector reads the demo_page of this same
        // server.
        String collectors = withCollector
                ? String.format("[{queryURL: 'http://localhost:%d/command/collector/demo_page', product: 'Demo product', currency: 'Euro'}]", port)
                : "[]";
        // Gson reads this lenient JSON, with single quotes and unquoted names, into Main.Settings.
        server = Main.start(new Gson().fromJson(String.format("{port: %d, database: '%s', collectors: %s}", port, database, collectors),
                Main.Settings.class));
    }

    private static int freePort() throws Exception {
        // Port 0 asks the system for a free port; the socket closes again before the server binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    HttpResponse<String> send(String method, String path, Object body) throws Exception {
        // A null body sends none; any other object is sent as its Gson JSON, such as a Map.
        HttpRequest.BodyPublisher publisher = body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(new Gson().toJson(body));
        // path may carry a query string, which the tests percent-encode themselves.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).method(method, publisher).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    void insertDemoProductAndCurrency() throws Exception {
        // Product 1 and currency Euro with abbreviation EUR match the collector settings and the
        // values that CollectionTest checks.
        send("PUT", "/command/database/insert", Map.of("table", "product", "values", Map.of("id", "1", "name", "Demo product")));
        send("PUT", "/command/database/insert", Map.of("table", "currency", "values", Map.of("name", "Euro", "abbreviation", "EUR")));
    }

    /**
     * @return source of a plugin of that name that reads the element 'price'
     */
    static String pluginSource(String name) {
        // init throws URLNotSupportedException when the page has no element with id price. extract
        // returns empty for blank text; otherwise it returns the trimmed text as a price in the
        // given currency, stamped with the current time.
        return String.join("\n",
                "import com.gargoylesoftware.htmlunit.Page;",
                "import com.gargoylesoftware.htmlunit.html.HtmlPage;",
                "import java.math.BigDecimal;",
                "import java.util.Optional;",
                "import product.*;",
                "public class " + name + " implements service.collector.api.CollectorPlugin {",
                "  public String getName() { return \"" + name + "\"; }",
                "  public Optional<String> getDescription() { return Optional.of(\"reads the price\"); }",
                "  public void init(Page page, Product product, currency.Currency currency, org.slf4j.Logger logger)",
                "      throws service.collector.exception.URLNotSupportedException {",
                "    if (((HtmlPage) page).getElementById(\"price\") == null) throw new service.collector.exception.URLNotSupportedException(\"no price\");",
                "  }",
                "  public Optional<ProductPrice> extract(Page page, Product product, currency.Currency currency, org.slf4j.Logger logger) {",
                "    String shown = ((HtmlPage) page).getElementById(\"price\").getTextContent().trim();",
                "    return shown.isEmpty() ? Optional.empty()",
                "        : Optional.of(new ProductPrice(new Price(new BigDecimal(shown), currency), java.time.ZonedDateTime.now()));",
                "  }",
                "}");
    }

    @Override
    public void close() throws Exception {
        // Reset after stopping as well, so the static collector state doesn't reach the next test.
        server.stop();
        CollectorService.reset();
    }
}
