/*
 * Checked exception that collector plugins declare for pages they cannot read.
 */
package service.collector.exception;

public class URLNotSupportedException extends Exception {
    public URLNotSupportedException(String message) {
        super(message);
    }
}
