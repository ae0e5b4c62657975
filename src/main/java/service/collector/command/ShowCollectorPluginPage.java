/*
 * Serves a GET that fetches, live, the pages that the matching collectors' plugins retrieve and
 * streams them as a JSON array. Collectors are first narrowed by three request patterns on query
 * URL, product and currency. Their plugins are then narrowed by a fourth pattern on plugin name.
 * Each remaining plugin's page is fetched through CollectorService.getData. Only HTML pages are
 * written, one JSON object at a time, straight to the response with a JsonWriter.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.Charsets;

import service.collector.CollectorService;
import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;

public class ShowCollectorPluginPage extends AbstractCollectorCommand {

    /**
     * Same field names as each JSON object that doGet writes with JsonWriter.
     */
    public static class ResponseEntry {

        private String queryURL;

        private String currency;

        private String product;

        private String collectorPlugin;

        private String page;

        public String getQueryURL() {
            return queryURL;
        }

        public void setQueryURL(String queryURL) {
            this.queryURL = queryURL;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getProduct() {
            return product;
        }

        public void setProduct(String product) {
            this.product = product;
        }

        public String getCollectorPlugin() {
            return collectorPlugin;
        }

        public void setCollectorPlugin(String collectorPlugin) {
            this.collectorPlugin = collectorPlugin;
        }

        public String getPage() {
            return page;
        }

        public void setPage(String page) {
            this.page = page;
        }

    }

    /**
     * A list of ResponseEntry, the shape of the whole JSON array doGet streams.
     */
    static public class Response extends ArrayList<ResponseEntry> {}

    /**
     * Displays the page as fetched by the plugins. The pages are returned in a JSON structure where the content is
     * html (take care to send this to a web browser with proper relative linking!).
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Set before the role check, so a 501 from displayError also carries it.
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            // asPredicate uses find(), so a parameter matches any substring. For example,
            // product_name=milk keeps a product named skimmed milk. A collector is kept only if
            // all three patterns match, and the patterns are rebuilt from the request for each
            // collector.
            final Set<Collector> collectors = CollectorService
                    .getCollectors()
                    .stream()
                    .filter(
                            collector -> {
                                if (!getQueryURLPattern(req).asPredicate().test(collector.getQueryURL().toString())) {
                                    return false;
                                }
                                if (!getProductNamePattern(req).asPredicate().test(collector.getProduct().getName())) {
                                    return false;
                                }
                                if (!getCurrencyNamePattern(req).asPredicate().test(collector.getCurrency().getName())) {
                                    return false;
                                }
                                return true;
                            }
                    )
                    .collect(Collectors.toUnmodifiableSet());

            // Set before any page is fetched; if no collector or plugin yields an HTML page, the
            // body is simply an empty array.
            resp.setStatus(HttpServletResponse.SC_OK);
            // Streams each element as it is produced, in UTF-8, instead of building a Response in
            // memory.
            final JsonWriter jsonWriter = new JsonWriter(
                    new OutputStreamWriter(
                            resp.getOutputStream(),
                            Charsets.UTF_8
                    )
            );

            jsonWriter.beginArray();
            collectors
                    .forEach(
                            collector -> {
                                final List<CollectorPlugin> plugins = CollectorService.getPlugins(collector, true);
                                plugins
                                        .forEach(
                                                collectorPlugin -> {
                                                    // Also find() semantics, so plugin_name matches any
                                                    // part of the plugin's name.
                                                    if (!getCollectorPluginNamePattern(req).asPredicate().test(collectorPlugin.getName())) {
                                                        return;
                                                    }
                                                    // Fetches the page on every request. An empty result
                                                    // or a non-HTML page is skipped without adding an
                                                    // element or an error.
                                                    final Optional<Page> page = CollectorService.getData(collector, collectorPlugin);
                                                    if (!page.isPresent()) {
                                                        return;
                                                    }
                                                    if (!page.get().isHtmlPage()) {
                                                        return;
                                                    }
                                                    final HtmlPage htmlPage = (HtmlPage)page.get();
                                                    // Serializes the DOM as HtmlUnit parsed it, not the
                                                    // raw bytes received.
                                                    final String html = htmlPage.asXml();

                                                    try {
                                                        jsonWriter.beginObject();
                                                        jsonWriter.name("collectorPlugin").value(collectorPlugin.getName());
                                                        jsonWriter.name("currency").value(collector.getCurrency().getName());
                                                        jsonWriter.name("product").value(collector.getProduct().getName());
                                                        jsonWriter.name("queryURL").value(collector.getQueryURL().toString());
                                                        // Pushes the metadata fields to the client before
                                                        // the page value is written.
                                                        jsonWriter.flush();
                                                        jsonWriter.name("page").value(html);
                                                        jsonWriter.endObject();
                                                        jsonWriter.flush();
                                                    } catch (IOException e) {
                                                        // The lambda cannot throw the checked IOException,
                                                        // so it is wrapped. The RuntimeException is not
                                                        // caught by doGet and leaves the servlet.
                                                        throw new RuntimeException(e);
                                                    }
                                                }
                                        );
                            }
                    );
            // Closes the array only after every collector and plugin has been visited.
            jsonWriter.endArray();
            jsonWriter.flush();
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        }
    }

    /**
     * The next four helpers map request parameter names to patterns through the inherited
     * getParameterAsPattern.
     */
    private Pattern getQueryURLPattern(HttpServletRequest request) {
        return getParameterAsPattern(request, "query_url");
    }

    private Pattern getProductNamePattern(HttpServletRequest request) {
        return getParameterAsPattern(request, "product_name");
    }

    private Pattern getCurrencyNamePattern(HttpServletRequest request) {
        return getParameterAsPattern(request, "currency");
    }

    private Pattern getCollectorPluginNamePattern(HttpServletRequest request) {
        return getParameterAsPattern(request, "plugin_name");
    }

    /**
     * Relative path under which this command is addressed.
     */
    public static String getCommand() {
        return "/command/collector/show_collector_plugin_page";
    }

}
