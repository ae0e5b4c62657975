package service.database.request;

import java.util.Map;

/**
 * Request body of the insert command: the row's values by column name
 */
public class InsertRow {
    private String table;
    private Map<String, String> values;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
