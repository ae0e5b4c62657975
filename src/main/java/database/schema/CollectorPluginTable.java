/*
 * Schema of table collector_plugin, keyed by its name column, with columns name and code.
 */
package database.schema;

public class CollectorPluginTable extends Table {
    public static final Column NAME = new Column("name");
    public static final Column CODE = new Column("code");

    public CollectorPluginTable() {
        super("collector_plugin", NAME, NAME, CODE);
    }
}
