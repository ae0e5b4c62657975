/*
 * Checked exception with a message; page proxies throw it when a page cannot be loaded.
 */
package service.collector.exception;

public class CallException extends Exception {
    public CallException(String message) {
        super(message);
    }
}
