package service.collector.api;

import com.gargoylesoftware.htmlunit.Page;

import currency.Currency;

import java.net.URL;

import product.Product;

import service.collector.exception.CallException;

/**
 * Collects the prices of one product in one currency from the page at its query URL and stores
 * them at its database endpoint.
 */
public interface Collector extends AutoCloseable {

    /**
     * Loads the page of the query URL
     *
     * @return the loaded page
     * @throws CallException if the page could not be loaded
     */
    Page init() throws CallException;

    URL getQueryURL();

    Product getProduct();

    Currency getCurrency();

    URL getDatabaseEndpoint();
}
