/*
 * Handles a POST that replaces a collector plugin, given the old plugin's name and new source
 * code. The new code is compiled first. Then each database endpoint is sent an UpdateRow that
 * rewrites the row found by the old name. Only after every endpoint has answered below 300 is the
 * in-memory plugin replaced through CollectorService. Each failure type is mapped to an HTTP
 * status in one place at the end of doPost.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.collector.exception.InvalidURLException;
import service.collector.exception.PluginNotSavedException;
import service.collector.exception.UpdatePluginFailedException;
import service.database.command.UpdateDatabaseRow;
import service.database.request.UpdateRow;
import service.exception.InvalidRequestDataException;

public class UpdateCollectorPlugin extends AbstractCollectorCommand {

    /**
     * Bound from the JSON request body by Gson, matching field names oldName and newCode.
     */
    public static class RequestData {

        private String oldName;

        private String newCode;

        public String getOldName() {
            return oldName;
        }

        public void setOldName(String oldName) {
            this.oldName = oldName;
        }

        public String getNewCode() {
            return newCode;
        }

        public void setNewCode(String newCode) {
            this.newCode = newCode;
        }

    }

    /**
     * Updates the plugin in the memory as well as asks the database service to store the plugin code in its
     * database.
     *
     * <p>Request Data (JSON)</p>
     * <p><ul><li>oldName: Name of the old plugin which is to be overwritten with the new plugin.</li>
     * <li>newCode: Source code of the plugin that is to be compiled and persisted on the database.</li></ul></p>
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            checkCollectorRoleActivated();

            // Gson returns null for an empty body, which is reported as 400.
            final RequestData requestData = new Gson().fromJson(req.getReader(), RequestData.class);
            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }

            // Compiled before any database call, so code that does not compile is never sent to an
            // endpoint; InvalidPluginException is answered with 400.
            final CollectorPlugin updatedPlugin = compilePlugin(requestData.getNewCode());

            final Collection<URL> databaseEndpoints = CollectorService.getDatabaseEndpoints();
            final Set<PluginFailedData> failedData = new HashSet<>();
            databaseEndpoints
                    .forEach(
                            url -> {
                                try {
                                    // The old row is selected by the name column with oldName. The
                                    // new row takes its name from the compiled plugin, so a plugin
                                    // renamed from A to B in its code also renames its row.
                                    final UpdateRow data = new UpdateRow();
                                    data.setTable(new CollectorPluginTable().getName());
                                    Map<String, String> oldRow = new HashMap<>();
                                    oldRow.put(CollectorPluginTable.NAME.getName(), requestData.getOldName());
                                    data.setOldRow(oldRow);
                                    Map<String, String> newRow = new HashMap<>();
                                    newRow.put(CollectorPluginTable.NAME.getName(), updatedPlugin.getName());
                                    newRow.put(CollectorPluginTable.CODE.getName(), requestData.getNewCode());
                                    data.setNewRow(newRow);

                                    // Resolved against each endpoint and sent as a POST whose body
                                    // is the UpdateRow serialized by Gson.
                                    final URL requestURL = new URL(url, UpdateDatabaseRow.getCommand());
                                    final WebRequest webRequest = new WebRequest(requestURL, HttpMethod.POST);
                                    webRequest.setRequestBody(new Gson().toJson(data));

                                    try (final WebClient webClient = new WebClient()) {
                                        webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);

                                        final Page page = webClient.getPage(webRequest);
                                        final WebResponse response = page.getWebResponse();
                                        // A status of 300 or more stops the loop with a 500.
                                        // Endpoints already visited keep the new row, while the
                                        // in-memory plugin is left unchanged.
                                        if (response.getStatusCode() >= 300) {
                                            throw new PluginNotSavedException(response.getStatusMessage());
                                        }
                                    }
                                } catch (MalformedURLException malformedURLException) {
                                    // Checked exceptions cannot leave the lambda, so both are
                                    // wrapped in unchecked ones.
                                    throw new InvalidURLException(malformedURLException.getMessage());
                                } catch (IOException ioException) {
                                    throw new UpdatePluginFailedException(ioException.getMessage());
                                }
                            }
                            );

            // Reached only when every endpoint accepted the update.
            CollectorService.updateCollectorPlugin(requestData.getOldName(), updatedPlugin);

            sendSuccessResponse(resp, failedData);
        } catch (CollectorRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (InvalidRequestDataException | InvalidPluginException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (UpdatePluginFailedException | PluginNotSavedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * Relative path under which this command is addressed.
     */
    public static String getCommand() {
        return "/command/collector/update_plugin";
    }

}
