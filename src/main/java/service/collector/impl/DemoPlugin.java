package service.collector.impl;

import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import currency.Currency;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.slf4j.Logger;

import product.Price;
import product.Product;
import product.ProductPrice;

import service.collector.api.CollectorPlugin;

/**
 * Reads the price that the demo page shows in its element 'price'. It accepts every page, since it
 * is registered for all collectors and works on the demo page whatever they query.
 */
public class DemoPlugin implements CollectorPlugin {

    @Override
    public String getName() {
        return "DemoPlugin";
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of("Reads the price of the demo page in demo mode");
    }

    @Override
    public void init(Page page, Product product, Currency currency, Logger logger) {
        // every page is accepted: in demo mode the page is the demo page, whatever the collector queries
    }

    @Override
    public Optional<ProductPrice> extract(Page page, Product product, Currency currency, Logger logger) {
        if (!page.isHtmlPage()) {
            return Optional.empty();
        }
        DomElement priceElement = ((HtmlPage) page).getElementById("price");
        if (priceElement == null) {
            return Optional.empty();
        }
        try {
            BigDecimal value = new BigDecimal(priceElement.getTextContent().trim());
            return Optional.of(new ProductPrice(new Price(value, currency), ZonedDateTime.now()));
        } catch (NumberFormatException exception) {
            logger.debug(String.format("The demo page shows no price: %s", exception.getMessage()));
            return Optional.empty();
        }
    }
}
