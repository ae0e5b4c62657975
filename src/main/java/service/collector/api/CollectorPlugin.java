package service.collector.api;

import com.gargoylesoftware.htmlunit.Page;

import currency.Currency;

import java.util.Optional;

import org.slf4j.Logger;

import product.Product;
import product.ProductPrice;

import service.collector.exception.ProductNotFoundException;
import service.collector.exception.URLNotSupportedException;

/**
 * Extracts the price of a product from a page. Plugins are sent as Java source, compiled at run
 * time and created through their no-arg constructor.
 */
public interface CollectorPlugin {

    /**
     * @return the unique, non-empty name of the plugin
     */
    String getName();

    Optional<String> getDescription();

    /**
     * Checks the freshly loaded page
     *
     * @throws URLNotSupportedException if the plugin cannot read pages of this kind
     * @throws ProductNotFoundException if the page does not show the product
     */
    void init(Page page, Product product, Currency currency, Logger logger)
            throws URLNotSupportedException, ProductNotFoundException;

    /**
     * Reads the product's price from the page as it is now
     *
     * @return the price, or empty if the page shows none at the moment
     * @throws URLNotSupportedException if the plugin cannot read pages of this kind
     * @throws ProductNotFoundException if the page does not show the product
     */
    Optional<ProductPrice> extract(Page page, Product product, Currency currency, Logger logger)
            throws URLNotSupportedException, ProductNotFoundException;
}
