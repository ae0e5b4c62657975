/*
 * Watches a fetched product page and, whenever its DOM nodes or attributes change, extracts the
 * current price and writes it to a database service over HTTP. The outer collector only holds the
 * query URL, product, currency and database endpoint that the nested listener reads on each round.
 * init loads the page through the service's page proxy, attaches listeners and runs one extraction
 * at once. Each round picks a plugin, gets the page from the service, looks up the product ID and
 * currency ID with two GET queries, hashes them with price and timestamp into a row ID, and sends
 * a PUT insert.
 */
package service.collector.impl;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.DomChangeEvent;
import com.gargoylesoftware.htmlunit.html.DomChangeListener;
import com.gargoylesoftware.htmlunit.html.HtmlAttributeChangeEvent;
import com.gargoylesoftware.htmlunit.html.HtmlAttributeChangeListener;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.google.gson.Gson;

import currency.Currency;

import database.schema.CurrencyTable;
import database.schema.ProductPriceTable;
import database.schema.ProductTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import product.Product;
import product.ProductPrice;

import service.collector.CollectorService;
import service.collector.api.Collector;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CallException;
import service.collector.exception.ProductNotFoundException;
import service.collector.exception.URLNotSupportedException;
import service.database.command.InsertIntoDatabase;
import service.database.command.QueryDatabase;
import service.database.request.InsertRow;
import service.database.response.QueryRows;

public class BlockedWaitingCollector implements Collector {

    /**
     * Bridges HtmlUnit change callbacks to price extraction; it keeps only a reference to its
     * collector, so every callback re-reads the collector's current product, currency and URLs.
     */
    private static class PageChangeListener implements DomChangeListener, HtmlAttributeChangeListener {

        private final Logger LOGGER = LoggerFactory.getLogger(PageChangeListener.class);

        private final Collector collector;

        private PageChangeListener(final Collector collector) {
            assert collector != null;
            this.collector = collector;
        }

        /**
         * Runs one full extraction round. The product ID is looked up before the currency ID, and
         * the first one missing ends the round without any further request, since the price row
         * needs both.
         */
        public void onDomChange() {
            final List<CollectorPlugin> compatiblePlugins = CollectorService.getPlugins(this.collector);
            final Optional<CollectorPlugin> pluginToUse = selectPluginToUse(compatiblePlugins);

            // With no compatible plugin nothing is fetched and the round ends after a debug log.
            if (!pluginToUse.isPresent()) {
                LOGGER.debug(String.format("No plugin found for extraction:\nProduct: %s\nURL: %s",
                        this.collector.getProduct().getName(),
                        this.collector.getQueryURL()));
                return;
            }

            try {
                // The page is the one the service holds for this collector and plugin pair; the
                // assertion below expects it to be there at this point.
                final Optional<Page> page = CollectorService.getData(this.collector, pluginToUse.get());

                assert page.isPresent();

                final Optional<ProductPrice> price = pluginToUse
                        .get()
                        .extract(
                                page.get(),
                                this.collector.getProduct(),
                                this.collector.getCurrency(),
                                LoggerFactory.getLogger(pluginToUse.get().getClass()));

                LOGGER.debug(String.format("Extracted price - collector:\nPlugin: %s\nProduct: %s\nURL: %s",
                        pluginToUse.get().getClass().getCanonicalName(),
                        this.collector.getProduct().getName(),
                        this.collector.getQueryURL()));

                // An empty result means the plugin found no price on the page, so nothing is
                // stored.
                if (price.isPresent()) {

                    LOGGER.debug(String.format("New price was found (%s %s) - collector:\nPlugin: %s\nProduct: %s\nURL: %s",
                            price.get().getPrice().getValue(),
                            price.get().getPrice().getCurrency().getName(),
                            pluginToUse.get().getClass().getCanonicalName(),
                            this.collector.getProduct().getName(),
                            this.collector.getQueryURL()));

                    // IDs are queried anew on every round; nothing is cached between changes.
                    final Optional<String> productID = findProductID(this.collector, LOGGER);

                    if (!productID.isPresent()) {
                        return;
                    }

                    final Optional<String> currencyID = findCurrencyID(this.collector, LOGGER);
                    if (currencyID.isPresent()) {
                        // The timestamp is kept as ISO zoned text, with offset and bracketed zone
                        // ID, and that same text is both stored and hashed.
                        final String zoneDateTimeString = price.get().getZonedDateTime().format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
                        final String priceValueString = price.get().getPrice().getValue().toString();

                        // Row id is a hash over product, currency, price and timestamp
                        final MessageDigest messageDigest = MessageDigest.getInstance("sha-512");
                        // Bytes go in a fixed order: product ID, currency ID, price text, then the
                        // timestamp through digest(). Changing any field or the order gives
                        // another ID, while the same product, currency, price and instant always
                        // give the same one.
                        messageDigest.update(productID.get().getBytes());
                        messageDigest.update(currencyID.get().getBytes());
                        messageDigest.update(priceValueString.getBytes());

                        // digest(bytes) adds the timestamp bytes and finishes the hash; the
                        // 64-byte SHA-512 result becomes an 88-character Base64 string.
                        final String idString = Base64.getEncoder().encodeToString(messageDigest.digest(zoneDateTimeString.getBytes()));

                        // The boolean result is not checked here; a failed store is only logged
                        // inside storeProductPrice.
                        storeProductPrice(
                                productID.get(),
                                currencyID.get(),
                                zoneDateTimeString,
                                priceValueString,
                                idString,
                                this.collector,
                                LOGGER);
                    }
                }
            } catch (URLNotSupportedException | ProductNotFoundException e) {
                // Raised when the plugin cannot handle this URL or product; the pairing is
                // reported to the service instead of rethrown, so the change callback returns
                // normally.
                LOGGER.info(String.format("Selected plugin is incompatible and has been deactivated for this collector:\nPlugin: %s\nProduct: %s\nURL: %s",
                        pluginToUse.get().getClass().getCanonicalName(),
                        this.collector.getProduct().getName(),
                        this.collector.getQueryURL()));

                CollectorService.pluginIncompatible(this.collector, pluginToUse.get());
            } catch (MalformedURLException e) {
                // Rethrown unchecked because the HtmlUnit listener callbacks that lead here cannot
                // declare checked exceptions.
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(String.format("Could not calculate data row id: %s", e.getMessage()));
            }
        }

        /**
         * Picks the first plugin of the list as given, so the list's order decides which plugin is
         * used; an empty list gives empty.
         */
        private static Optional<CollectorPlugin> selectPluginToUse(final List<CollectorPlugin> collectorPlugins) {
            if (collectorPlugins.isEmpty()) {
                return Optional.empty();
            } else {
                return Optional.of(collectorPlugins.get(0));
            }
        }

        /**
         * Sends one insert command, an InsertRow serialized by Gson into the PUT body, to the
         * command path resolved against the database endpoint. Returns true for a status below
         * 300, and false after logging on an I/O failure or a status of 300 or more.
         */
        private static boolean storeProductPrice(final String productID,
                                                 final String currencyID,
                                                 final String zoneDateTimeString,
                                                 final String priceValueString,
                                                 final String idString,
                                                 final Collector collector,
                                                 final Logger LOGGER) throws MalformedURLException {
            assert productID != null;
            assert currencyID != null;

            try (final WebClient webClient = new WebClient()) {
                // Failing statuses are returned rather than thrown, so the status check below can
                // log the response body.
                webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                // URL(base, spec) resolves the command against the endpoint: a relative command
                // replaces the endpoint's last path segment, an absolute one its whole path.
                final URL url = new URL(
                        collector.getDatabaseEndpoint(),
                        InsertIntoDatabase.getCommand());

                final WebRequest request = new WebRequest(url, HttpMethod.PUT);

                InsertRow insertRow = new InsertRow();
                insertRow.setTable(new ProductPriceTable().getName());

                final Map<String, String> columnValues = new HashMap<>();
                // Column names come from the schema constants; the ID column receives the hash
                // built in onDomChange.
                columnValues.put(ProductPriceTable.ID.getName(), idString);
                columnValues.put(ProductPriceTable.PRODUCT_ID.getName(), productID);
                columnValues.put(ProductPriceTable.PRICE.getName(), priceValueString);
                columnValues.put(ProductPriceTable.CURRENCY_ID.getName(), currencyID);
                columnValues.put(ProductPriceTable.DATETIME.getName(), zoneDateTimeString);

                insertRow.setValues(columnValues);

                request.setRequestBody(new Gson().toJson(insertRow));

                WebResponse response;

                try {
                    response = webClient.getPage(request).getWebResponse();
                } catch (IOException e) {
                    LOGGER.error(String.format("Could not save price for product '%s': %s",
                            collector.getProduct().getName(), e.getMessage()));

                    return false;
                }

                assert response != null;

                // Any status of 300 or above, redirects included, counts as a failed store.
                if (response.getStatusCode() >= 300) {
                    LOGGER.error(String.format("Could not save price for product '%s': %s",
                            collector.getProduct().getName(), response.getContentAsString()));

                    return false;
                }

                return true;
            }
        }

        /**
         * Fetches all rows of the currency table and returns the abbreviation column of the row
         * whose name column equals the collector's currency name. Gives empty on I/O failure, a
         * status of 300 or more, no result sets or no matching row; a body that cannot be read
         * throws.
         */
        private Optional<String> findCurrencyID(final Collector collector, final Logger LOGGER) throws MalformedURLException {
            try (final WebClient webClient = new WebClient()) {
                webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                final URL url = new URL(
                        collector.getDatabaseEndpoint(),
                        String.format("%s?table=%s",
                                QueryDatabase.getCommand(),
                                URLEncoder.encode(new CurrencyTable().getName(), StandardCharsets.UTF_8)));

                final WebRequest webRequest = new WebRequest(url, HttpMethod.GET);

                WebResponse response;

                try {
                    response = webClient.getPage(webRequest).getWebResponse();
                } catch (IOException e) {
                    LOGGER.error(String.format("Could not query currencies: %s", e.getMessage()));
                    return Optional.empty();
                }

                assert response != null;

                if (response.getStatusCode() >= 300) {
                    LOGGER.error(String.format("Could not query currencies: %s", response.getContentAsString()));
                    return Optional.empty();
                }

                final QueryRows queryRows;

                try (InputStream stream = response.getContentAsStream()) {
                    // InputStreamReader without a charset decodes the body with the platform
                    // default charset.
                    queryRows = new Gson().fromJson(new InputStreamReader(stream), QueryRows.class);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // A response with no result sets is treated like an unknown currency.
                if (queryRows.isEmpty()) {
                    LOGGER.error(String.format("Did not find currency in the database: %s", collector.getCurrency().getName()));
                    return Optional.empty();
                }

                // One query is expected to yield exactly one result set, whose entries are rows as
                // column-name to value maps.
                assert queryRows.size() == 1;

                final List<Map<String, String>> entries = queryRows.get(0).getEntries();

                // Column keys are matched ignoring case, so NAME and name both match; each row is
                // asserted to carry the column.
                final Optional<String> currencyID = entries.stream().filter(columnValues -> {
                    final Optional<String> key = columnValues
                            .keySet()
                            .stream()
                            .filter(column -> column.equalsIgnoreCase(CurrencyTable.NAME.getName()))
                            .findAny();

                    assert key.isPresent();

                    final String value = columnValues.get(key.get());

                    // Exact, case-sensitive comparison; if several rows match, findAny may return
                    // any of them.
                    return value.equals(collector.getCurrency().getName());
                }).map(columnValues -> {
                    final Optional<String> key = columnValues
                            .keySet()
                            .stream()
                            .filter(column -> column.equalsIgnoreCase(CurrencyTable.ABBREVIATION.getName()))
                            .findAny();

                    assert key.isPresent();

                    return columnValues.get(key.get());
                }).findAny();

                if (!currencyID.isPresent()) {
                    LOGGER.error(String.format("Did not find currency in the database: %s", collector.getCurrency().getName()));
                    return Optional.empty();
                }

                return currencyID;
            }
        }

        /**
         * Same query pattern as findCurrencyID, against the product table: matches the name column
         * on the product name and returns that row's ID column.
         */
        private static Optional<String> findProductID(final Collector collector,
                                                      final Logger LOGGER) throws MalformedURLException {

            try (final WebClient webClient = new WebClient()) {
                webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                final URL url = new URL(
                        collector.getDatabaseEndpoint(),
                        String.format("%s?table=%s",
                                QueryDatabase.getCommand(),
                                URLEncoder.encode(new ProductTable().getName(), StandardCharsets.UTF_8)));

                final WebRequest webRequest = new WebRequest(url, HttpMethod.GET);

                WebResponse response;

                try {
                    response = webClient.getPage(webRequest).getWebResponse();
                } catch (IOException e) {
                    LOGGER.error(String.format("Could not query products: %s", e.getMessage()));
                    return Optional.empty();
                }

                assert response != null;

                if (response.getStatusCode() >= 300) {
                    LOGGER.error(String.format("Could not query products: %s", response.getContentAsString()));
                    return Optional.empty();
                }

                final QueryRows queryRows;

                try (InputStream stream = response.getContentAsStream()) {
                    queryRows = new Gson().fromJson(new InputStreamReader(stream), QueryRows.class);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                if (queryRows.isEmpty()) {
                    LOGGER.error(String.format("Did not find product in the database: %s", collector.getProduct().getName()));
                    return Optional.empty();
                }

                assert queryRows.size() == 1;

                final List<Map<String, String>> entries = queryRows.get(0).getEntries();

                final Optional<String> productID = entries
                        .stream()
                        .filter(columnValues -> {
                            final Optional<String> key = columnValues
                                    .keySet()
                                    .stream()
                                    .filter(column -> column.equalsIgnoreCase(ProductTable.NAME.getName()))
                                    .findAny();

                            assert key.isPresent();

                            final String value = columnValues.get(key.get());

                            return value.equals(collector.getProduct().getName());
                        })
                        .map(columnValues -> {
                            final Optional<String> key = columnValues
                                    .keySet()
                                    .stream()
                                    .filter(column -> column.equalsIgnoreCase(ProductTable.ID.getName()))
                                    .findAny();

                            assert key.isPresent();

                            return columnValues.get(key.get());
                        }).findAny();

                if (!productID.isPresent()) {
                    LOGGER.error(String.format("Did not find product in the database: %s", collector.getProduct().getName()));
                    return Optional.empty();
                }


                return productID;
            }
        }

        /**
         * Every node add or delete and every attribute change runs a full round, so a burst of DOM
         * edits triggers one extraction and up to three database requests per event.
         */
        @Override
        public void nodeAdded(DomChangeEvent domChangeEvent) {
            onDomChange();
        }

        @Override
        public void nodeDeleted(DomChangeEvent domChangeEvent) {
            onDomChange();
        }

        @Override
        public void attributeAdded(HtmlAttributeChangeEvent htmlAttributeChangeEvent) {
            onDomChange();
        }

        @Override
        public void attributeRemoved(HtmlAttributeChangeEvent htmlAttributeChangeEvent) {
            onDomChange();
        }

        @Override
        public void attributeReplaced(HtmlAttributeChangeEvent htmlAttributeChangeEvent) {
            onDomChange();
        }
    }

    private final Logger LOGGER = LoggerFactory.getLogger(BlockedWaitingCollector.class);

    private final URL queryURL;
    private final Product product;
    private final URL databaseEndpoint;
    private final Currency currency;

    /**
     * Only stores its arguments; no page is loaded and no request is made until init.
     */
    public BlockedWaitingCollector(final URL queryURL,
                                   final Product product,
                                   final Currency currency,
                                   final URL databaseEndpoint) throws IOException {
        assert queryURL != null;
        assert product != null;
        assert currency != null;
        assert databaseEndpoint != null;

        this.queryURL = queryURL;
        this.product = product;
        this.currency = currency;
        this.databaseEndpoint = databaseEndpoint;
    }

    /**
     * Loads the query URL through the service's page proxy and registers two separate listener
     * instances, one for node changes and one for attribute changes. The direct call then extracts
     * from the already loaded content, which listeners alone would only see after a later change.
     */
    @Override
    public Page init() throws CallException {
        final HtmlPage page = CollectorService.getPageProxy().call(this.queryURL);

        final PageChangeListener domChangeListener = new PageChangeListener(this);
        page.addDomChangeListener(domChangeListener);

        final PageChangeListener attributeChangeListener = new PageChangeListener(this);
        page.addHtmlAttributeChangeListener(attributeChangeListener);

        attributeChangeListener.onDomChange();

        return page;
    }

    /**
     * Nothing is released here; the listeners stay attached to the page.
     */
    @Override
    public void close() throws Exception {

    }

    @Override
    public URL getDatabaseEndpoint() {
        return this.databaseEndpoint;
    }

    @Override
    public Product getProduct() {
        return this.product;
    }

    @Override
    public URL getQueryURL() {
        return this.queryURL;
    }

    @Override
    public Currency getCurrency() {
        return this.currency;
    }
}
