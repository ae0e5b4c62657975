package service.database.command;

import com.google.gson.Gson;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.command.AbstractCommand;
import service.database.DatabaseService;
import service.exception.InvalidRequestDataException;

/**
 * Base class of the commands that change rows: reads the request body, runs the statement built
 * from it, and answers 400 for invalid requests and 500 for failing statements.
 *
 * @param <T> type of the request body
 */
public abstract class AbstractDatabaseCommand<T> extends AbstractCommand {

    private final Class<T> requestType;

    protected AbstractDatabaseCommand(Class<T> requestType) {
        this.requestType = requestType;
    }

    /**
     * @param parameters receives the values of the statement's parameters in order
     * @return the SQL statement
     */
    protected abstract String getStatement(T requestData, List<String> parameters) throws InvalidRequestDataException;

    protected void change(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            T requestData = new Gson().fromJson(req.getReader(), requestType);
            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }

            List<String> parameters = new ArrayList<>();
            DatabaseService.execute(getStatement(requestData, parameters), parameters);

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("text/plain");
        } catch (InvalidRequestDataException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (SQLException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    protected static String conditions(List<String> columns, String separator) {
        return String.join(separator, columns.stream().map(column -> column + " = ?").toArray(String[]::new));
    }
}
