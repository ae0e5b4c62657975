package service.database.command;

import database.schema.Table;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.DatabaseService;
import service.database.request.UpdateRow;
import service.exception.InvalidRequestDataException;

/**
 * POST an {@link UpdateRow}: sets the values of newRow in the rows having all values of oldRow
 */
public class UpdateDatabaseRow extends AbstractDatabaseCommand<UpdateRow> {

    public UpdateDatabaseRow() {
        super(UpdateRow.class);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        change(req, resp);
    }

    @Override
    protected String getStatement(UpdateRow requestData, List<String> parameters) throws InvalidRequestDataException {
        Table table = DatabaseService.getTable(requestData.getTable());
        // the values set come first in the statement, so their parameters are appended first
        List<String> newColumns = DatabaseService.getColumns(table, requestData.getNewRow(), parameters);
        List<String> oldColumns = DatabaseService.getColumns(table, requestData.getOldRow(), parameters);
        return String.format("UPDATE %s SET %s WHERE %s", DatabaseService.quote(table.getName()),
                conditions(newColumns, ", "), conditions(oldColumns, " AND "));
    }

    public static String getCommand() {
        return "/command/database/update_row";
    }
}
