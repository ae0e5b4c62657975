/*
 * Schema of table product, keyed by id, with columns id and name.
 */
package database.schema;

public class ProductTable extends Table {
    public static final Column ID = new Column("id");
    public static final Column NAME = new Column("name");

    public ProductTable() {
        super("product", ID, ID, NAME);
    }
}
