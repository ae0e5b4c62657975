/*
 * Reads and toggles the collectors' demo mode: GET writes the current flag as plain text, while
 * POST takes a JSON body with a demoMode boolean and starts or ends demo mode through
 * CollectorService. Both handlers first require the collector role to be running.
 */
package service.collector.command;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.collector.CollectorService;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.exception.InvalidRequestDataException;

public class CollectorDemoMode extends AbstractCollectorCommand {

    /**
     * Request object
     */
    public static class RequestData {
        /**
         * A primitive, so a body that omits the field deserialises to false and ends demo mode.
         */
        private boolean demoMode;

        public boolean isDemoMode() {
            return demoMode;
        }

        public void setDemoMode(boolean demoMode) {
            this.demoMode = demoMode;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectorDemoMode.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            // This writer is not auto-flushing, so the flush below is what pushes the value to the
            // response stream.
            PrintWriter writer = new PrintWriter(resp.getOutputStream());
            // Writes the bare text true or false.
            writer.print(CollectorService.isDemoMode());
            writer.flush();
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);

            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }

            // Starting demo mode when it is already on still re-places all collector pages, and
            // the same holds for ending it.
            if(requestData.isDemoMode()) {
                CollectorService.startDemoMode();
                LOGGER.info("Demo mode activated for collectors.");
            } else {
                CollectorService.endDemoMode();
                LOGGER.info("Demo mode deactivated for collectors.");
            }
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch(InvalidRequestDataException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (Exception exception) {
            // This catch-all also covers runtime failures raised while pages are placed again,
            // reported as 500 with the cause appended.
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.format("Failed enabling/disabling demo mode: %s", exception.getMessage()));
        }
    }

    /**
     * The route that CollectorService.registerCommands maps this servlet to.
     */
    public static String getCommand() {
        return "/command/collector/demo_mode";
    }
}
