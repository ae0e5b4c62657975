package product;

import java.time.ZonedDateTime;

/**
 * A price of a product as seen at a point in time
 */
public class ProductPrice {
    private final Price price;
    private final ZonedDateTime zonedDateTime;

    public ProductPrice(Price price, ZonedDateTime zonedDateTime) {
        this.price = price;
        this.zonedDateTime = zonedDateTime;
    }

    public Price getPrice() {
        return price;
    }

    public ZonedDateTime getZonedDateTime() {
        return zonedDateTime;
    }
}
