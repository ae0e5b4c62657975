/*
 * Schema of table currency with columns name and abbreviation, keyed by the abbreviation column.
 */
package database.schema;

public class CurrencyTable extends Table {
    public static final Column NAME = new Column("name");
    public static final Column ABBREVIATION = new Column("abbreviation");

    public CurrencyTable() {
        super("currency", ABBREVIATION, NAME, ABBREVIATION);
    }
}
