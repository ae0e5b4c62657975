package service.database.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Response of the query command: one entry per queried table with its rows (column name to value)
 */
public class QueryRows extends ArrayList<QueryRows.TableRows> {

    public static class TableRows {
        private final String table;
        private final List<Map<String, String>> entries;

        public TableRows(String table, List<Map<String, String>> entries) {
            this.table = table;
            this.entries = entries;
        }

        public String getTable() {
            return table;
        }

        public List<Map<String, String>> getEntries() {
            return entries;
        }
    }
}
