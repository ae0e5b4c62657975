/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package service.collector.exception;

public class QueryPluginFailedException extends RuntimeException {
    public QueryPluginFailedException(String message) {
        super(message);
    }
}
