/*
 * Handles PUTs to the insert command: change parses an InsertRow body, this class builds a
 * parameterised INSERT from its table and values, and DatabaseService runs it.
 */
package service.database.command;

import database.schema.Table;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.DatabaseService;
import service.database.request.InsertRow;
import service.exception.InvalidRequestDataException;

/**
 * PUT an {@link InsertRow}: inserts one row
 */
public class InsertIntoDatabase extends AbstractDatabaseCommand<InsertRow> {

    public InsertIntoDatabase() {
        super(InsertRow.class);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        change(req, resp);
    }

    @Override
    protected String getStatement(InsertRow requestData, List<String> parameters) throws InvalidRequestDataException {
        Table table = DatabaseService.getTable(requestData.getTable());
        List<String> columns = DatabaseService.getColumns(table, requestData.getValues(), parameters);
        // Columns come in the order getColumns appended the parameters, with one placeholder each;
        // e.g. {id: 1, name: x} on product gives INSERT INTO "product" ("id", "name") VALUES (?,
        // ?) with parameters 1 and x. A row whose key already exists fails in the database and is
        // answered 500.
        return String.format("INSERT INTO %s (%s) VALUES (%s)", DatabaseService.quote(table.getName()),
                String.join(", ", columns), String.join(", ", Collections.nCopies(columns.size(), "?")));
    }

    public static String getCommand() {
        return "/command/database/insert";
    }
}
