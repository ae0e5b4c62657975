/*
 * Checked exception that collector plugins declare for pages that do not show the product.
 */
package service.collector.exception;

public class ProductNotFoundException extends Exception {
    public ProductNotFoundException(String message) {
        super(message);
    }
}
