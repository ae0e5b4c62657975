/*
 * Deletes a collector plugin by name: a POST body naming the plugin leads to a delete request to
 * the plugin table of every database endpoint known from the registered collectors, and only after
 * all of them succeed is the plugin removed from CollectorService. The OPTIONS handler answers
 * cross-origin preflight requests and advertises DELETE. Errors map to 501 for an inactive role,
 * 400 for a bad body or URL, and 500 for a failed delete.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.DeletePluginFailedException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.PluginNotSavedException;
import service.database.command.DeleteDatabaseRow;
import service.database.request.DeleteRow;
import service.exception.InvalidRequestDataException;

public class DeleteCollectorPlugin extends AbstractCollectorCommand {

    public static class RequestData {
        /**
         * The plugin name, used both as the database row key and for the in-memory lookup.
         */
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doOptions(req, resp);
        setAccessControlAllowOriginHeader(req, resp);
        // The base handler runs first, then the CORS origin header and the allowed method are
        // added.
        resp.setHeader("Access-Control-Allow-Methods", "DELETE");
    }

    /**
     * The deletion itself is handled on POST.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            // Gson yields null for an empty body, which is rejected with 400 below.
            RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);

            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }

            // go through all database endpoints, and delete the collector plugin from each one
            Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
            // Thrown exceptions leave forEach at the first failing endpoint, so later endpoints
            // are not contacted and the in-memory removal below is skipped.
            databaseEndpoints.forEach(url -> {
                try {
                    DeleteRow data = new DeleteRow();
                    data.setTable(new CollectorPluginTable().getName());
                    // The row is identified only by the NAME column, so every stored row with that
                    // name is a candidate for deletion.
                    Map<String, String> row = Collections.singletonMap(CollectorPluginTable.NAME.getName(), requestData.getName());
                    data.setValues(row);

                    // The delete command path is resolved against each endpoint URL and sent as a
                    // POST with a JSON body.
                    URL requestURL = new URL(url, DeleteDatabaseRow.getCommand());
                    WebRequest webRequest = new WebRequest(requestURL, HttpMethod.POST);
                    webRequest.setRequestBody(new Gson().toJson(data));

                    try (WebClient webClient = new WebClient()) {
                        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                        Page page = webClient.getPage(webRequest);
                        WebResponse response = page.getWebResponse();

                        // Any status of 300 or above counts as failure.
                        if (response.getStatusCode() >= 300) {
                            throw new PluginNotSavedException(response.getStatusMessage());
                        }
                    }
                } catch (MalformedURLException exception) {
                    // MalformedURLException is a subclass of IOException, so this catch has to
                    // come first to map it to 400 rather than 500.
                    throw new InvalidURLException(exception.getMessage());
                } catch (IOException exception) {
                    throw new DeletePluginFailedException(exception.getMessage());
                }
            });

            // remove the plugin from the collector service
            CollectorService.removeCollectorPlugin(requestData.getName());

            // Success answers 200 with no body, also when the name matched no plugin in memory.
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (DeletePluginFailedException | PluginNotSavedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        } catch (InvalidRequestDataException | InvalidURLException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        }
    }

    public static String getCommand() {
        return "/command/collector/delete_plugin";
    }
}
