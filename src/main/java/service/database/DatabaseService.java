package service.database;

import database.schema.CollectorPluginTable;
import database.schema.Column;
import database.schema.CurrencyTable;
import database.schema.ProductPriceTable;
import database.schema.ProductTable;
import database.schema.Table;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.servlet.ServletHandler;

import service.RESTService;
import service.database.command.DeleteDatabaseRow;
import service.database.command.InsertIntoDatabase;
import service.database.command.QueryDatabase;
import service.database.command.UpdateDatabaseRow;
import service.database.response.QueryRows;
import service.exception.InvalidRequestDataException;

/**
 * The database role: keeps the tables of {@link database.schema} in the database of a JDBC URL and
 * serves their rows through its commands. Table and column names are taken from the schema alone,
 * values are passed as parameters.
 */
public class DatabaseService extends RESTService {

    private static final List<Table> TABLES = List.of(
            new CollectorPluginTable(), new CurrencyTable(), new ProductTable(), new ProductPriceTable());

    private static Connection connection;

    /**
     * Opens the database and creates the tables that are absent
     *
     * @param jdbcURL
     * @throws SQLException if the database cannot be opened or the tables cannot be created
     */
    public static synchronized void start(String jdbcURL) throws SQLException {
        connection = DriverManager.getConnection(jdbcURL);
        for (Table table : TABLES) {
            String columns = table.getColumns().stream()
                    .map(column -> quote(column.getName()) + " VARCHAR")
                    .collect(Collectors.joining(", "));
            execute(String.format("CREATE TABLE IF NOT EXISTS %s (%s, PRIMARY KEY (%s))",
                    quote(table.getName()), columns, quote(table.getKey().getName())), List.of());
        }
    }

    /**
     * Registers all commands of the database role to the ServletHandler
     *
     * @param servletHandler
     */
    public static void registerCommands(ServletHandler servletHandler) {
        servletHandler.addServletWithMapping(QueryDatabase.class, QueryDatabase.getCommand());
        servletHandler.addServletWithMapping(InsertIntoDatabase.class, InsertIntoDatabase.getCommand());
        servletHandler.addServletWithMapping(DeleteDatabaseRow.class, DeleteDatabaseRow.getCommand());
        servletHandler.addServletWithMapping(UpdateDatabaseRow.class, UpdateDatabaseRow.getCommand());
    }

    /**
     * @throws InvalidRequestDataException if the schema has no table of that name
     */
    public static Table getTable(String name) throws InvalidRequestDataException {
        return TABLES.stream()
                .filter(table -> table.getName().equals(name))
                .findAny()
                .orElseThrow(() -> new InvalidRequestDataException(String.format("Unknown table: %s", name)));
    }

    /**
     * Checks the columns of the given values against the table and appends the values to the parameters
     *
     * @return the quoted column names, in the order of the appended values
     * @throws InvalidRequestDataException if no values are given or a column is not in the table
     */
    public static List<String> getColumns(Table table, Map<String, String> values, List<String> parameters)
            throws InvalidRequestDataException {
        if (values == null || values.isEmpty()) {
            throw new InvalidRequestDataException("No column values given");
        }
        List<String> columns = new ArrayList<>();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (table.getColumns().stream().map(Column::getName).noneMatch(value.getKey()::equals)) {
                throw new InvalidRequestDataException(String.format("Unknown column of table %s: %s", table.getName(), value.getKey()));
            }
            columns.add(quote(value.getKey()));
            parameters.add(value.getValue());
        }
        return columns;
    }

    public static String quote(String name) {
        return '"' + name + '"';
    }

    public static synchronized void execute(String sql, List<String> parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setString(i + 1, parameters.get(i));
            }
            statement.execute();
        }
    }

    /**
     * @return one entry for the table with all its rows
     */
    public static synchronized QueryRows query(Table table) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        String columns = table.getColumns().stream().map(column -> quote(column.getName())).collect(Collectors.joining(", "));
        try (PreparedStatement statement = connection.prepareStatement(String.format("SELECT %s FROM %s", columns, quote(table.getName())));
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (Column column : table.getColumns()) {
                    row.put(column.getName(), resultSet.getString(column.getName()));
                }
                rows.add(row);
            }
        }
        QueryRows queryRows = new QueryRows();
        queryRows.add(new QueryRows.TableRows(table.getName(), rows));
        return queryRows;
    }
}
