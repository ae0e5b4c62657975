/*
 * Unchecked exception holding just a message; methods need not declare it.
 */
package service.collector.exception;

public class DeletePluginFailedException extends RuntimeException {
    public DeletePluginFailedException(String message) {
        super(message);
    }
}
