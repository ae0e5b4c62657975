package service.database.request;

import java.util.Map;

/**
 * Request body of the update command: the values of oldRow select the rows, those of newRow are set
 */
public class UpdateRow {
    private String table;
    private Map<String, String> oldRow;
    private Map<String, String> newRow;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, String> getOldRow() {
        return oldRow;
    }

    public void setOldRow(Map<String, String> oldRow) {
        this.oldRow = oldRow;
    }

    public Map<String, String> getNewRow() {
        return newRow;
    }

    public void setNewRow(Map<String, String> newRow) {
        this.newRow = newRow;
    }
}
