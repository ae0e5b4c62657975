/*
 * Holds the name of a currency, fixed when it is constructed.
 */
package currency;

public class Currency {
    private final String name;

    public Currency(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
