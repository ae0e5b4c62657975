/*
 * Serves a GET that asks every configured database endpoint for the collector plugin table,
 * compiles each stored plugin's source and returns a JSON summary of the plugins. Each endpoint is
 * queried in turn with a fresh HtmlUnit client. The JSON rows are parsed with Gson, and only the
 * code column of each row is compiled through PluginLoader. Every compiled plugin adds a
 * name/description entry to one shared list. Its source is also kept in a shared map when its name
 * fully matches the code_for pattern. Both collections are filled across all endpoints before a
 * single Response object is serialized.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import database.schema.CollectorPluginTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.QueryPluginFailedException;
import service.database.command.QueryDatabase;
import service.database.response.QueryRows;

public class QueryCollectorPlugins extends AbstractCollectorCommand {

    /**
     * JSON body of a successful request, written by Gson from the three fields below.
     */
    public static class Response {

        /**
         * Always set to name and description, the keys present in every pluginInfos map.
         */
        private List<String> columns;

        /**
         * One map per compiled plugin row, in endpoint order and then row order.
         */
        private List<Map<String, String>> pluginInfos;

        /**
         * Maps a plugin name to its source code, only for names matching code_for.
         */
        private Map<String, String> pluginSourceCodes;

        public List<String> getColumns() {
            return columns;
        }

        public void setColumns(List<String> columns) {
            this.columns = columns;
        }

        public List<Map<String, String>> getPluginInfos() {
            return pluginInfos;
        }

        public void setPluginInfos(List<Map<String, String>> pluginInfos) {
            this.pluginInfos = pluginInfos;
        }

        public Map<String, String> getPluginSourceCodes() {
            return pluginSourceCodes;
        }

        public void setPluginSourceCodes(Map<String, String> pluginSourceCodes) {
            this.pluginSourceCodes = pluginSourceCodes;
        }

    }

    /**
     * Invokes the service to query plugin from database.
     * <p>
     *     Supported parameters:
     *     - code_for: current only as parameter, required to load the plugin source code
     * </p>
     * <p>Response Data</p>
     * <p><ul><li>names and descriptions of all plugins, source code of the plugins matching code_for</li></ul></p>
     */
    @Override
    protected void doGet(
            HttpServletRequest req,
            HttpServletResponse resp
    )
            throws ServletException, IOException {

        // Set before the role check, so error responses written by displayError carry the header
        // too.
        setAccessControlAllowOriginHeader(req, resp);

        try {
            // Runs before any endpoint is contacted; when the role is off the request ends with
            // 501 and no database traffic.
            checkCollectorRoleActivated();

            // Compiled once per request and shared by every endpoint and row below.
            final Pattern pluginNamePattern = getPluginNamePattern(req);

            final Collection<URL> databaseEntryPoints = CollectorService.getDatabaseEndpoints();

            // An ArrayList keeps duplicates, so a plugin stored on two endpoints is listed twice.
            final List<Map<String, String>> pluginInfoList = new ArrayList<>();

            // Keyed by plugin name, so when the same name comes from several rows or endpoints,
            // the source seen last wins.
            final Map<String, String> pluginSourceCodes = new HashMap<>();

            databaseEntryPoints
                    .forEach(
                            url -> {
                                try {
                                    final List<String> queryParameters = new ArrayList<>();
                                    // The query string carries a single table parameter,
                                    // URL-encoded as UTF-8, so the join below yields just
                                    // table=<name>.
                                    queryParameters
                                            .add(
                                                    String.format(
                                                            "table=%s",
                                                            URLEncoder.encode(new CollectorPluginTable().getName(), StandardCharsets.UTF_8)));

                                    // Resolved against the endpoint with java.net.URL rules: a
                                    // command path starting with a slash replaces the endpoint's
                                    // path but keeps its scheme, host and port.
                                    final URL requestURL = new URL(
                                            url,
                                            String.format(
                                                    "%s?%s",
                                                    QueryDatabase.getCommand(),
                                                    String.join("&",queryParameters.toArray(new CharSequence[0]))
                                            )
                                    );

                                    final WebRequest webRequest = new WebRequest(requestURL, HttpMethod.GET);
                                    final QueryRows queryResponse;
                                    // A new client per endpoint, closed by try-with-resources once
                                    // the body has been read.
                                    try (final WebClient webClient = new WebClient()) {
                                        // Failing statuses are checked by hand instead of raising
                                        // HtmlUnit's exception. Any final status of 300 or more
                                        // becomes QueryPluginFailedException, which aborts every
                                        // endpoint and is answered with 500.
                                        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                                        final Page page = webClient.getPage(webRequest);
                                        final WebResponse response = page.getWebResponse();
                                        if (response.getStatusCode() >= 300) {
                                            throw new QueryPluginFailedException(response.getStatusMessage());
                                        }
                                        // The body is decoded as UTF-8 JSON into QueryRows; the
                                        // stream closes before the client does.
                                        try (final InputStream contentAsStream = response.getContentAsStream()) {

                                            queryResponse = new Gson()
                                                    .fromJson(
                                                            new InputStreamReader(
                                                                    contentAsStream,
                                                                    StandardCharsets.UTF_8

                                                            ),
                                                            QueryRows.class
                                                    );
                                        }
                                    }

                                    // Each response entry names its table and holds its rows as
                                    // column-to-value maps.
                                    queryResponse
                                            .forEach(responseEntry -> {

                                                // Only evaluated when assertions are enabled with
                                                // -ea; otherwise rows from any table are processed.
                                                assert responseEntry
                                                        .getTable()
                                                        .equalsIgnoreCase(new CollectorPluginTable().getName());

                                                responseEntry
                                                        .getEntries()
                                                        .forEach(entry -> {
                                                            // Only the code column, matched case-insensitively,
                                                            // is used; the plugin's name is taken from the
                                                            // compiled plugin, not from a row column.
                                                            entry
                                                                    .entrySet()
                                                                    .stream()
                                                                    .filter(columnValue -> columnValue
                                                                            .getKey()
                                                                            .equalsIgnoreCase(CollectorPluginTable.CODE.getName())
                                                                    )
                                                                    .forEach(
                                                                            rowEntry -> {
                                                                                try {
                                                                                    assert rowEntry
                                                                                            .getKey()
                                                                                            .equalsIgnoreCase(CollectorPluginTable.CODE.getName());

                                                                                    String sourceCode = rowEntry.getValue();

                                                                                    // Compiles the stored source. A LoadingException
                                                                                    // turns into QueryPluginFailedException and a 500
                                                                                    // for the whole request, discarding rows already
                                                                                    // loaded.
                                                                                    final CollectorPlugin plugin = new PluginLoader().load(sourceCode, CollectorPlugin.class);
                                                                                    final Map<String, String> pluginInfos = new HashMap<>();
                                                                                    pluginInfos.put("name", plugin.getName());
                                                                                    // An absent description becomes an empty string, so
                                                                                    // every info map has both keys named in columns.
                                                                                    String description = "";
                                                                                    if (plugin.getDescription().isPresent()) {
                                                                                        description = plugin.getDescription().get();
                                                                                    }
                                                                                    pluginInfos.put("description", description);

                                                                                    pluginInfoList.add(pluginInfos);

                                                                                    // matches() needs the whole name to match, ignoring
                                                                                    // case. For example, code_for=price.* selects
                                                                                    // PriceTracker, but code_for=price does not.
                                                                                    if (pluginNamePattern.matcher(plugin.getName()).matches()) {
                                                                                        pluginSourceCodes.put(plugin.getName(), sourceCode);
                                                                                    }
                                                                                } catch (PluginLoader.LoadingException loadingException) {
                                                                                    throw new QueryPluginFailedException(loadingException.getMessage());
                                                                                }
                                                                            }
                                                                    );
                                                        });
                                            });
                                } catch (MalformedURLException e) {
                                    // MalformedURLException is checked and cannot leave the
                                    // lambda, so it is rethrown as InvalidURLException.
                                    throw new InvalidURLException(e.getMessage());
                                } catch (IOException e) {
                                    // Connection and read failures are rethrown as
                                    // QueryPluginFailedException and answered with 500 at the end
                                    // of doGet.
                                    throw new QueryPluginFailedException(e.getMessage());
                                }
                            }
                    );

            // Built only after every endpoint has been processed without an exception.
            final Response servletResponse = new Response();
            servletResponse.setColumns(Arrays.asList("name", "description"));
            servletResponse.setPluginInfos(pluginInfoList);
            servletResponse.setPluginSourceCodes(pluginSourceCodes);

            resp.setStatus(HttpServletResponse.SC_OK);

            // The whole Response is serialized with Gson in one print and flushed.
            final PrintWriter writer = new PrintWriter(resp.getOutputStream());
            writer.print(new Gson().toJson(servletResponse));
            writer.flush();
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (QueryPluginFailedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * The default empty pattern fully matches only an empty name. Without code_for,
     * pluginSourceCodes is filled only for a plugin whose name is empty. The null check covers a
     * parameter that is listed but has no value. An invalid regular expression throws
     * PatternSyntaxException out of doGet.
     */
    private Pattern getPluginNamePattern(HttpServletRequest req) {
        Pattern pluginNamePattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        if (req.getParameterMap().containsKey("code_for")) {
            String pattern = req.getParameter("code_for");
            if (pattern != null) {
                pluginNamePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        return pluginNamePattern;
    }

    /**
     * Relative path of this command, in the same form as QueryDatabase.getCommand, which is
     * resolved against endpoint URLs above.
     */
    public static String getCommand() {
        return "/command/collector/get_plugins";
    }

}
