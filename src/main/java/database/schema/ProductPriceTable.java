/*
 * Schema of table product_price, keyed by id; each row holds a product id, price, currency id and
 * datetime, all as VARCHAR.
 */
package database.schema;

public class ProductPriceTable extends Table {
    public static final Column ID = new Column("id");
    public static final Column PRODUCT_ID = new Column("product_id");
    public static final Column PRICE = new Column("price");
    public static final Column CURRENCY_ID = new Column("currency_id");
    public static final Column DATETIME = new Column("datetime");

    public ProductPriceTable() {
        super("product_price", ID, ID, PRODUCT_ID, PRICE, CURRENCY_ID, DATETIME);
    }
}
