package database.schema;

import java.util.List;

/**
 * A table of the database role: its name, its columns and the column that keys its rows
 */
public abstract class Table {
    private final String name;
    private final Column key;
    private final List<Column> columns;

    protected Table(String name, Column key, Column... columns) {
        this.name = name;
        this.key = key;
        this.columns = List.of(columns);
    }

    public String getName() {
        return name;
    }

    public Column getKey() {
        return key;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
