/*
 * Unchecked exception with a message only; it need not be declared.
 */
package service.collector.exception;

public class UpdatePluginFailedException extends RuntimeException {
    public UpdatePluginFailedException(String message) {
        super(message);
    }
}
