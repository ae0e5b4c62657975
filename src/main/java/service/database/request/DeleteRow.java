package service.database.request;

import java.util.Map;

/**
 * Request body of the delete command: the values that select the rows to delete
 */
public class DeleteRow {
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
