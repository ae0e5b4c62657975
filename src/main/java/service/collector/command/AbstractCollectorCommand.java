package service.collector.command;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pluginloader.PluginLoader;

import service.collector.CollectorService;
import service.collector.api.CollectorPlugin;
import service.collector.exception.CollectorRoleNotActivatedException;
import service.collector.exception.InvalidPluginException;
import service.command.AbstractCommand;

/**
 * Base class for collector commands, providing plugin compilation and common request and response handling.
 */
public abstract class AbstractCollectorCommand extends AbstractCommand {
    
    protected static class PluginFailedData {
        private final String url;
        private final String product;
        private final String message;

        protected PluginFailedData(String url, String product, String message) {
            assert url != null;
            assert product != null;
            assert message != null;

            this.url = url;
            this.product = product;
            this.message = message;
        }

        public String getUrl() {
            return url;
        }

        public String getProduct() {
            return product;
        }
    }

    protected Pattern getParameterAsPattern(HttpServletRequest req, String parameterName) {
        Pattern valuePattern = Pattern.compile(".*", Pattern.CASE_INSENSITIVE);
        if (req.getParameterMap().containsKey(parameterName)) {
            String pattern = req.getParameter(parameterName);
            if (pattern != null) {
                valuePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        return valuePattern;
    }
    
    /**
     * Compiles the plugin and returns the instance
     *
     * @param sourceCode
     * @return collector plugin, if the given code is valid
     * @throws InvalidPluginException if the given code does not define a valid collector plugin
     */
    protected CollectorPlugin compilePlugin(String sourceCode) throws InvalidPluginException {
        try {
            CollectorPlugin collectorPlugin = new PluginLoader().load(sourceCode, CollectorPlugin.class);
            String pluginName = collectorPlugin.getName();
            if (pluginName == null || pluginName.isEmpty()) {
                throw new InvalidPluginException("Collector plugins must not return null or empty string for 'getName()'");
            }

            Optional<String> description = collectorPlugin.getDescription();
            if (description == null) {
                throw new InvalidPluginException("Collector plugins must not return null for 'getDescription()'");
            }

            return collectorPlugin;
        } catch (PluginLoader.LoadingException exception) {
            throw new InvalidPluginException(exception.getMessage());
        }
    }

    /**
     * Checks, whether the collector role is activated on this server
     *
     * @throws CollectorRoleNotActivatedException thrown, if the collector role is not activated
     */
    protected void checkCollectorRoleActivated() throws CollectorRoleNotActivatedException {
        if (!CollectorService.isRunning()) {
            throw new CollectorRoleNotActivatedException("Collector role is not activated");
        }
    }

    /**
     * Sends a success response with additional plugin failed data
     *
     * @param resp
     * @param failedData
     * @throws IOException
     */
    protected void sendSuccessResponse(HttpServletResponse resp, Set<PluginFailedData> failedData) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);

        if (!failedData.isEmpty()) {
            PrintWriter writer = new PrintWriter(resp.getOutputStream(), true);
            writer.println("Plugin is incompatible for some of the URLs and products:");
            writer.print(new Gson().toJson(failedData));
            writer.flush();
        }
    }
}
