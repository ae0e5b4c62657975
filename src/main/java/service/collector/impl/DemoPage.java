/*
 * Servlet that answers each GET with the bundled DemoPage.html resource and status 200.
 */
package service.collector.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DemoPage extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The resource is read from the system class loader on every request; joining lines with a
        // newline turns CRLF into LF and drops any final line break.
        final InputStream inputStream = ClassLoader.getSystemResourceAsStream("DemoPage.html");
        assert inputStream != null;

        final String html;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            html = reader.lines().collect(Collectors.joining("\n"));
        }

        resp.setStatus(HttpServletResponse.SC_OK);

        // No content type is set; the writer uses the platform default charset and is flushed so
        // the body is written out.
        final PrintWriter writer = new PrintWriter(resp.getOutputStream());
        writer.print(html);
        writer.flush();
    }

    /**
     * Fixed path string for this page; doGet itself does not use it.
     */
    public static String getPath() {
        return "/command/collector/demo_page";
    }
}
