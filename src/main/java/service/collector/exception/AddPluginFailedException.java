/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package service.collector.exception;

public class AddPluginFailedException extends RuntimeException {
    public AddPluginFailedException(String message) {
        super(message);
    }
}
