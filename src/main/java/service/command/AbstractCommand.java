package service.command;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class of all commands: cross-origin header and error responses.
 */
public abstract class AbstractCommand extends HttpServlet {

    /**
     * Allows the calling origin (or any, if the request names none) to read the response
     */
    protected void setAccessControlAllowOriginHeader(HttpServletRequest req, HttpServletResponse resp) {
        String origin = req.getHeader("Origin");
        resp.setHeader("Access-Control-Allow-Origin", origin == null ? "*" : origin);
    }

    /**
     * Answers with the given status and the message as plain text
     */
    protected void displayError(HttpServletResponse resp, int status, String message) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=utf-8");
        PrintWriter writer = resp.getWriter();
        writer.print(message);
        writer.flush();
    }
}
