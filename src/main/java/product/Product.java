/*
 * Holds the name of a product, fixed when it is constructed.
 */
package product;

public class Product {
    private final String name;

    public Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
