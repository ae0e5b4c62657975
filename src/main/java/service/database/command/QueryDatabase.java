/*
 * Answers a GET with every row of the table named by the table parameter, turned into JSON by
 * Gson. An InvalidRequestDataException from resolving or querying the table answers 400 with its
 * message, and an SQLException answers 500. DatabaseCommandsTest checks this: an unknown table
 * gives 400.
 */
package service.database.command;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.command.AbstractCommand;
import service.database.DatabaseService;
import service.exception.InvalidRequestDataException;

/**
 * GET ?table=NAME: all rows of the table as {@link service.database.response.QueryRows}
 */
public class QueryDatabase extends AbstractCommand {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Set before the try, so the header is on the success reply and on both error replies.
        setAccessControlAllowOriginHeader(req, resp);

        try {
            // The table is resolved and queried before anything is written, so an exception can
            // still set an error status on an unwritten response.
            String json = new Gson().toJson(DatabaseService.query(DatabaseService.getTable(req.getParameter("table"))));

            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/json;charset=utf-8");
            PrintWriter writer = resp.getWriter();
            writer.print(json);
            writer.flush();
        } catch (InvalidRequestDataException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (SQLException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * The path this command answers on; the tests append ?table=NAME to it.
     */
    public static String getCommand() {
        return "/command/database/query";
    }
}
