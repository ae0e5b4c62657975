/*
 * Unchecked exception with a message only; it need not be declared.
 */
package service.collector.exception;

public class PluginNotSavedException extends RuntimeException {
    public PluginNotSavedException(String message) {
        super(message);
    }
}
