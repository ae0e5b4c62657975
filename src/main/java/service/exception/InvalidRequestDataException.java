/*
 * Checked exception for bad request data; QueryDatabase answers it with 400.
 */
package service.exception;

public class InvalidRequestDataException extends Exception {
    public InvalidRequestDataException(String message) {
        super(message);
    }
}
