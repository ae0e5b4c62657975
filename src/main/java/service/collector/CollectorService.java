/*
 * Holds the collector role's process-wide state in static fields and coordinates two registries:
 * collectors, which each produce a page through init(), and collector plugins, which are
 * initialised against those pages and recorded per collector as compatible or not. Adding a
 * collector or a plugin pairs it with every existing member of the other registry, calling
 * collector.init() once per pair, and adding a plugin then re-applies the current demo state so
 * the stored pages are placed again. Demo mode switches page access to a demo page URL built by
 * setBaseURL, and both getPageProxy and the page placement read that URL. Plugin source can also
 * be loaded from a database endpoint over HTTP and compiled with PluginLoader. The command
 * servlets registered here call back into these static methods, and reset returns everything to
 * its initial state with new manager instances.
 */
package service.collector;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.gson.Gson;

import database.schema.CollectorPluginTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.eclipse.jetty.servlet.ServletHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluginloader.PluginLoader;

import service.RESTService;
import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.command.AddCollectorPlugin;
import service.collector.command.CollectorDemoMode;
import service.collector.command.DeleteCollectorPlugin;
import service.collector.command.QueryCollectorPlugins;
import service.collector.command.ShowCollectorPluginPage;
import service.collector.command.UpdateCollectorPlugin;
import service.collector.exception.ProductNotFoundException;
import service.collector.exception.QueryPluginFailedException;
import service.collector.exception.URLNotSupportedException;
import service.collector.impl.CollectorManager;
import service.collector.impl.CollectorPluginManager;
import service.collector.impl.DemoPage;
import service.collector.impl.pageproxy.DemoHtmlPageProxy;
import service.collector.impl.pageproxy.HtmlPageProxy;
import service.collector.impl.pageproxy.PageProxy;
import service.database.command.QueryDatabase;
import service.database.response.QueryRows;

/**
 * All members are static, so there is one collector state per loaded class and instances of this
 * service carry none of it.
 */
public class CollectorService extends RESTService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CollectorService.class);

    /**
     * Read by checkCollectorRoleActivated in the command base class, so every command answers 501
     * until start() has run.
     */
    private static final AtomicBoolean serviceRunning = new AtomicBoolean(false);
    private static final AtomicBoolean demoMode = new AtomicBoolean(false);
    /**
     * Not final so that reset can swap in a fresh manager; the same applies to collectorManager
     * below.
     */
    private static CollectorPluginManager pluginManager = new CollectorPluginManager();
    private static CollectorManager collectorManager = new CollectorManager();
    /**
     * Stays null until setBaseURL runs; the demo page proxy and the page placement read it as is.
     */
    private static final AtomicReference<URL> demoPageURL = new AtomicReference<>(null);


    /**
     * Resets the Collector to be re-initialized
     */
    public static void reset() {
        // The demo URL is cleared too, so setBaseURL has to run again after a reset before demo
        // pages point anywhere.
        demoPageURL.set(null);
        pluginManager = new CollectorPluginManager();
        collectorManager = new CollectorManager();
        serviceRunning.set(false);
        demoMode.set(false);
    }

    /**
     * @return true, if the collector is running, otherwise false
     */
    public static boolean isRunning() {
        return serviceRunning.get();
    }

    /**
     * Activates the collector service
     */
    public static void start() {
        serviceRunning.set(true);
    }

    /**
     * Deactivates the collector service
     */
    public static void stop() {
        serviceRunning.set(false);
    }

    /**
     * Registers all commands of a collector instance to the ServletHandler
     *
     * @param servletHandler
     */
    public static void registerCommands(ServletHandler servletHandler) {
        // Each command class supplies its own route through a static getter, so changing a path
        // only touches that class.
        servletHandler.addServletWithMapping(AddCollectorPlugin.class, AddCollectorPlugin.getCommand());
        servletHandler.addServletWithMapping(QueryCollectorPlugins.class, QueryCollectorPlugins.getCommand());
        servletHandler.addServletWithMapping(DeleteCollectorPlugin.class, DeleteCollectorPlugin.getCommand());
        servletHandler.addServletWithMapping(UpdateCollectorPlugin.class, UpdateCollectorPlugin.getCommand());
        servletHandler.addServletWithMapping(CollectorDemoMode.class, CollectorDemoMode.getCommand());

        // The demo page is served from the same path that setBaseURL resolves, so demoPageURL
        // points back at this servlet.
        servletHandler.addServletWithMapping(DemoPage.class, DemoPage.getPath());
        
        // plugin pages
        servletHandler.addServletWithMapping(ShowCollectorPluginPage.class, ShowCollectorPluginPage.getCommand());
    }

    /**
     * @param baseURL demo pages will be placed relative to this baseURL
     */
    public static void setBaseURL(URL baseURL) {
        try {
            demoPageURL.set(new URL(baseURL, DemoPage.getPath()));
        } catch (MalformedURLException e) {
            // Wrapped as unchecked so callers need no try block; a malformed combination fails at
            // setup time.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Order matters: the flag is set first so anything reading isDemoMode during the page update
     * already sees demo mode, then the plugin manager is switched, then every page is placed
     * again.
     */
    public static void startDemoMode() {
        demoMode.set(true);
        pluginManager.activateDemoMode();
        updateCollectorPages();
    }

    public static void endDemoMode() {
        demoMode.set(false);
        pluginManager.deactivateDemoMode();
        updateCollectorPages();
    }

    /**
     * Runs updatePage once per collector and plugin pair, so 2 collectors and 3 plugins give 6
     * calls; each call gets the current demo URL, which is null if setBaseURL never ran.
     */
    private static void updateCollectorPages() {
        // place all pages onto the demo page
        collectorManager.getCollectors().forEach(collector -> pluginManager.getCollectorPlugins().forEach(collectorPlugin -> collectorManager.updatePage(demoPageURL.get(), collector, collectorPlugin)));
    }

    public static boolean isDemoMode() {
        return demoMode.get();
    }

    /**
     * Adds the given collector and initializes its pages for all collector plugins
     * @param collector
     * @throws Exception
     */
    public static void addCollector(Collector collector) throws Exception {
        // The collector is registered before the loop, so it stays registered even when a plugin
        // later throws.
        collectorManager.addCollector(collector);

        pluginManager.getCollectorPlugins().forEach(collectorPlugin -> {
            try {
                // A separate page is fetched for each plugin, so with 3 plugins init() runs 3
                // times for this collector.
                Page pluginPage = collector.init();
                collectorManager.addCollectorPage(pluginPage, collector, collectorPlugin);
                collectorPlugin.init(pluginPage, collector.getProduct(), collector.getCurrency(), LOGGER);
                // Reached only when page storage and plugin init did not throw, so only then is
                // the pair marked compatible.
                pluginManager.compatible(collector, collectorPlugin);
            } catch (URLNotSupportedException | ProductNotFoundException e) {
                // plugin is incompatible for given document
            } catch (Exception exception) {
                // Any other failure stops the loop, leaving plugins after this one without a page
                // for the collector.
                throw new RuntimeException(exception);
            }
        });
    }

    /**
     * Registers the plugin, pairs it with every collector the same way addCollector does, then
     * re-applies demo mode so the new pages are placed.
     */
    public static void addCollectorPlugin(CollectorPlugin collectorPlugin) {
        // checks, if collector plugin must be activated in demo mode
        // performed once, even if no collector is compatible
        if(isDemoMode()) {
            // The status follows the demo flag at the time of adding; the call to startDemoMode or
            // endDemoMode at the end sets the status again anyway.
            pluginManager.addCollectorPlugin(collectorPlugin, CollectorPluginManager.CollectorPluginStatus.ACTIVE);
        } else {
            pluginManager.addCollectorPlugin(collectorPlugin, CollectorPluginManager.CollectorPluginStatus.INACTIVE);
        }

        // With no collectors registered, the loop does nothing and the plugin is only stored.
        collectorManager.getCollectors().forEach(collector -> {
            try {
                Page page = collector.init();
                collectorManager.addCollectorPage(page, collector, collectorPlugin);
                collectorPlugin.init(page, collector.getProduct(), collector.getCurrency(), LOGGER);
                
                pluginManager.compatible(collector, collectorPlugin);
                
                /* since the resulting page depends on 'demoMode':
                    - all pages must have been fetched
                    - collector plugin must exist
                    - and THEN the page must be put into the demo page
                 */
                
            } catch (ProductNotFoundException | URLNotSupportedException e) {
                // plugin is incompatible for given document
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
        
        // Calls startDemoMode or endDemoMode according to the flag that was already set, which
        // switches the plugin manager again and places the pages of every collector and plugin
        // pair, not only those of the new plugin.
        if(isDemoMode()) {
            startDemoMode();
        } else {
            endDemoMode();
        }
    }

    public static void removeCollectorPlugin(String pluginName) {
        // Matches names exactly and case-sensitively; if several plugins share the name, findAny
        // picks one and only that one is removed.
        Optional<CollectorPlugin> plugin = pluginManager.getCollectorPlugins().stream()
                .filter(collectorPlugin -> collectorPlugin.getName().equals(pluginName))
                .findAny();
        // An unknown name is a silent no-op.
        if(!plugin.isPresent()) {
            return;
        }

        pluginManager.removeCollectorPlugin(plugin.get());
    }

    /**
     * Done as remove then add, so the new plugin goes through the full pairing and page placement;
     * if oldName is unknown only the add happens.
     */
    public static void updateCollectorPlugin(String oldName, CollectorPlugin newPlugin) {
        removeCollectorPlugin(oldName);
        addCollectorPlugin(newPlugin);
    }

    public static Collection<CollectorPlugin> getCollectorPlugins() {
        return pluginManager.getCollectorPlugins();
    }

    public static Collection<Collector> getCollectors() {
        return collectorManager.getCollectors();
    }

    /**
     * Retrieves the last requested page for the given collector and its collectorPlugin
     *
     * @param collector
     * @return empty optional, if the page could not be fetched for the given collector and collectorPlugin
     */
    public static Optional<Page> getData(Collector collector, CollectorPlugin collectorPlugin) {
        // Returns whatever page the collector manager stored for the pair, which is the one
        // fetched at the last add or page update.
        return collectorManager.getPage(collector, collectorPlugin);
    }

    /**
     * Loads collector plugins from the given database entry point
     *
     * @param databaseEndpoint
     * @throws IOException if the collector plugins could not be loaded
     */
    public static Collection<CollectorPlugin> loadPlugins(URL databaseEndpoint) throws IOException {
        // A set, so plugins that compare equal are kept once.
        Collection<CollectorPlugin> plugins = new HashSet<>();

        QueryRows queryResponse;
        try (WebClient webClient = new WebClient()) {
            // Status codes are checked by hand below instead of letting HtmlUnit throw.
            webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

            List<String> queryParameters = new ArrayList<>();
            // table parameter
            queryParameters.add(String.format("table=%s",
                    URLEncoder.encode(new CollectorPluginTable().getName(), StandardCharsets.UTF_8)));

            // The command path and query are resolved against the endpoint URL, giving a GET to
            // QueryDatabase.getCommand() with a table parameter.
            URL requestURL = new URL(databaseEndpoint, String.format("%s?%s", QueryDatabase.getCommand(),
                    String.join("&", queryParameters.toArray(new CharSequence[0]))));
            WebRequest webRequest = new WebRequest(requestURL, HttpMethod.GET);

            Page page = webClient.getPage(webRequest);
            WebResponse response = page.getWebResponse();

            // Every status of 300 or above, redirects included, counts as a failed query.
            if (response.getStatusCode() >= 300) {
                throw new QueryPluginFailedException(response.getStatusMessage());
            }

            // The response stream is closed after parsing by try-with-resources, and the body is
            // read as UTF-8 JSON.
            try (InputStream contentAsStream = response.getContentAsStream()) {
                queryResponse = new Gson().fromJson(new InputStreamReader(contentAsStream, StandardCharsets.UTF_8), QueryRows.class);
            }
        }

        // Each response entry holds the rows of one table; the assert only runs when assertions
        // are enabled with -ea.
        queryResponse.forEach(responseEntry -> {
            // go through all plugin entries
            assert responseEntry.getTable().equalsIgnoreCase(new CollectorPluginTable().getName());
            
            // Within each row only columns whose name equals the CODE column name, ignoring case,
            // are compiled; every other column is skipped.
            responseEntry.getEntries().forEach(entry -> 
                    entry.entrySet().stream()
                            .filter(columnValue -> columnValue.getKey().equalsIgnoreCase(CollectorPluginTable.CODE.getName()))
                            .forEach(rowEntry -> {
                                try {
                                    // A new PluginLoader compiles each plugin's source on its own.
                                    CollectorPlugin collectorPlugin = new PluginLoader().load(rowEntry.getValue(), CollectorPlugin.class);
                                    plugins.add(collectorPlugin);
                                } catch (PluginLoader.LoadingException exception) {
                                    // A plugin that fails to load is logged and skipped, so the
                                    // result can hold fewer plugins than there are rows.
                                    LOGGER.error(String.format("Could not load plugin:\n%s", exception.getMessage()));
                                }
                            })
            );
        });

        return plugins;
    }

    /**
     * A new proxy is built on each call and picks the demo or live variant from the flag at that
     * moment, so a proxy obtained earlier keeps its mode after a toggle.
     */
    public static PageProxy<HtmlPage> getPageProxy() {
        if(isDemoMode()) {
            return new DemoHtmlPageProxy(demoPageURL.get());
        } else {
            return new HtmlPageProxy();
        }
    }

    /**
     * @see #getPlugins(Collector, boolean)
     */
    public static List<CollectorPlugin> getPlugins(Collector collector) {
        // Inactive plugins are left out by default.
        return getPlugins(collector, false);
    }

    /**
     *
     * @param collector
     * @param includeInactivePlugins
     * @return list of collector plugins having a page with compatible layout to the given collector
     * @see CollectorPluginManager
     */
    public static List<CollectorPlugin> getPlugins(Collector collector, boolean includeInactivePlugins) {
        // Copied into a new list, so callers can change the result without touching the plugin
        // manager's collection.
        return new ArrayList<>(pluginManager.getCompatiblePlugins(collector, includeInactivePlugins));
    }

    public static void pluginIncompatible(Collector collector, CollectorPlugin collectorPlugin) {
        pluginManager.incompatible(collector, collectorPlugin);
    }

    /**
     * @return list of configured database endpoints
     */
    public static Collection<URL> getDatabaseEndpoints() {
        // Collected into a set so collectors sharing an endpoint yield it once; with no collectors
        // the result is empty.
        return collectorManager.getCollectors().stream()
                .map(Collector::getDatabaseEndpoint)
                .collect(Collectors.toSet());
    }

}
