/*
 * Accepts plugin source code by PUT, compiles and validates it, saves it as a name and code row to
 * every database endpoint known from the registered collectors, and only after all saves succeed
 * registers it with CollectorService, which pairs it with every collector. The OPTIONS handler
 * answers cross-origin preflight requests for PUT. Failures are reported with HTTP statuses: an
 * inactive role gives 501, a bad body or invalid plugin gives 400, and a failed save gives 500.
 */
package service.collector.command;

import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.google.gson.Gson;

import database.schema.CollectorPluginTable;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.AddPluginFailedException;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.collector.exception.PluginNotSavedException;
import service.database.command.InsertIntoDatabase;
import service.database.request.InsertRow;
import service.exception.InvalidRequestDataException;

/**
 * Receives a collector plugin as source code to be saved into the database.<br>
 * <br>
 * The source code is compiled and checked, if it properly implements
 * the plugin interface<br>
 * <br>
 * 
 * <table>
 *  <tr><th>Method</th><th>Result</th></tr>
 *  <tr><td>options</td><td></td></tr>
 *  <tr><td>put</td><td>valid code. all fine</td></tr>
 * </table>
 * <br>
 * 
 * <table>
 *  <tr><th>Parameter</th><th>desc</th></tr>
 *  <tr><td>{@link RequestData}</td><td>valid code. all fine</td></tr>
 * </table>
 */
public class AddCollectorPlugin extends AbstractCollectorCommand {

    /**
     * Request object
     */
    public static class RequestData {
        /**
         * Holds the complete plugin source; it is both compiled and stored verbatim in the CODE
         * column.
         */
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The base handler runs first, then the CORS origin header is added and PUT is advertised
        // as the allowed method.
        super.doOptions(req, resp);
        setAccessControlAllowOriginHeader(req, resp);
        resp.setHeader("Access-Control-Allow-Methods", "PUT");
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The origin header is set before any branch so that error responses carry it as well.
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            // Gson yields null for an empty body, which the check below turns into a 400.
            RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);

            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }
            
            // Compilation happens before any network call, so invalid source never reaches a
            // database.
            CollectorPlugin collectorPlugin = compilePlugin(requestData.getCode());


            // the plugin compiled successfully, THEN it is written to every database endpoint
            Collection<URL> databaseEntryPoints = CollectorService.getDatabaseEndpoints();
            
            Set<PluginFailedData> failedData = new HashSet<>();
            // With no collectors registered the endpoint set is empty, nothing is saved, and the
            // plugin is still added to the service below.
            databaseEntryPoints.forEach(url -> {
                try {
                    InsertRow data = new InsertRow();
                    data.setTable(new CollectorPluginTable().getName());
                    
                    Map<String, String> values = new HashMap<>();
                    // The row pairs the name reported by the compiled plugin with the raw source
                    // code.
                    values.put(CollectorPluginTable.NAME.getName(), collectorPlugin.getName());
                    values.put(CollectorPluginTable.CODE.getName(), requestData.getCode());
                    data.setValues(values);
                    
                    // The insert command path is resolved against each endpoint URL.
                    URL requestURL = new URL(url, InsertIntoDatabase.getCommand());
                    WebRequest webRequest = new WebRequest(requestURL, HttpMethod.PUT);
                    webRequest.setRequestBody(new Gson().toJson(data));

                    // A fresh client per endpoint, closed by try-with-resources; status codes are
                    // checked by hand instead of HtmlUnit throwing.
                    try (WebClient webClient = new WebClient()) {
                        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                        Page page = webClient.getPage(webRequest);
                        WebResponse response = page.getWebResponse();

                        // Any status of 300 or above counts as a failed save.
                        if (response.getStatusCode() >= 300) {
                            throw new PluginNotSavedException(response.getStatusMessage());
                        }
                    }
                } catch (IOException e) {
                    // Thrown out of forEach, this stops the loop: endpoints after the failing one
                    // are not written and the plugin is not added to the service, while rows
                    // already saved stay in place.
                    throw new AddPluginFailedException(e.getMessage());
                }
            });

            // add has been success so finally add it to collector service
            CollectorService.addCollectorPlugin(collectorPlugin);
            
            // Sets 200 and writes a body only when failedData has entries.
            sendSuccessResponse(resp, failedData);
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (InvalidRequestDataException | InvalidPluginException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (AddPluginFailedException | PluginNotSavedException exception) {
            // Exceptions not listed here, such as a RuntimeException from addCollectorPlugin,
            // propagate out of doPut.
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * The route that CollectorService.registerCommands maps this servlet to.
     */
    public static String getCommand() {
        return "/command/collector/add_plugin";
    }
}
