/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package service.collector.exception;

public class CollectorRoleNotActivatedException extends Exception {
    public CollectorRoleNotActivatedException(String message) {
        super(message);
    }
}
