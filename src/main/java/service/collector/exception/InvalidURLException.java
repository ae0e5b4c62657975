/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package service.collector.exception;

public class InvalidURLException extends RuntimeException {
    public InvalidURLException(String message) {
        super(message);
    }
}
