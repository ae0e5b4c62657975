/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package service.collector.exception;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) {
        super(message);
    }
}
