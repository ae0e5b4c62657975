package service;

import com.google.gson.Gson;

import currency.Currency;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;

import product.Product;

import service.collector.CollectorService;
import service.collector.impl.BlockedWaitingCollector;
import service.database.DatabaseService;

/**
 * Starts the server with the database and collector roles, as the settings file named on the
 * command line says.
 */
public class Main {

    public static class Settings {
        private int port;
        private String database;
        private List<CollectorSettings> collectors = List.of();
    }

    public static class CollectorSettings {
        private String queryURL;
        private String product;
        private String currency;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar collector.jar SETTINGS.json");
            System.exit(2);
        }
        Settings settings = new Gson().fromJson(Files.readString(Path.of(args[0])), Settings.class);
        start(settings).join();
    }

    /**
     * Starts the server, then the roles; collectors load their pages from the running server, and
     * the stored plugins are put to work on the collectors added before.
     *
     * @return the running server
     */
    public static Server start(Settings settings) throws Exception {
        DatabaseService.start(settings.database);

        Server server = new Server(settings.port);
        ServletHandler servletHandler = new ServletHandler();
        DatabaseService.registerCommands(servletHandler);
        CollectorService.registerCommands(servletHandler);
        server.setHandler(servletHandler);
        server.start();

        URL baseURL = new URL(String.format("http://localhost:%d/", settings.port));
        CollectorService.setBaseURL(baseURL);
        CollectorService.start();

        for (CollectorSettings collector : settings.collectors) {
            CollectorService.addCollector(new BlockedWaitingCollector(new URL(collector.queryURL),
                    new Product(collector.product), new Currency(collector.currency), baseURL));
        }
        for (URL databaseEndpoint : CollectorService.getDatabaseEndpoints()) {
            CollectorService.loadPlugins(databaseEndpoint).forEach(CollectorService::addCollectorPlugin);
        }
        return server;
    }
}
