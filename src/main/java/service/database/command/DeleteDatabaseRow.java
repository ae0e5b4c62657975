/*
 * Handles POSTs to the delete_row command: the inherited change method parses a DeleteRow body,
 * this class turns its table and values into a parameterised DELETE, and DatabaseService runs it.
 */
package service.database.command;

import database.schema.Table;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.DatabaseService;
import service.database.request.DeleteRow;
import service.exception.InvalidRequestDataException;

/**
 * POST a {@link DeleteRow}: deletes the rows having all of its values
 */
public class DeleteDatabaseRow extends AbstractDatabaseCommand<DeleteRow> {

    public DeleteDatabaseRow() {
        super(DeleteRow.class);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        change(req, resp);
    }

    @Override
    protected String getStatement(DeleteRow requestData, List<String> parameters) throws InvalidRequestDataException {
        Table table = DatabaseService.getTable(requestData.getTable());
        List<String> columns = DatabaseService.getColumns(table, requestData.getValues(), parameters);
        // For example, table product with values {name: x} gives DELETE FROM "product" WHERE
        // "name" = ? with parameter x; several values are joined by AND, so a row must match all
        // of them. An empty map is rejected by getColumns with a 400, so every row is never
        // deleted.
        return String.format("DELETE FROM %s WHERE %s", DatabaseService.quote(table.getName()), conditions(columns, " AND "));
    }

    public static String getCommand() {
        return "/command/database/delete_row";
    }
}
