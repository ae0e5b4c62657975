/*
 * Names one table column; the database role quotes the name in SQL.
 */
package database.schema;

public class Column {
    private final String name;

    public Column(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
