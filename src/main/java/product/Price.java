/*
 * Pairs an exact decimal amount with its currency; both are fixed at construction and returned as
 * they were given.
 */
package product;

import currency.Currency;

import java.math.BigDecimal;

/**
 * An amount of money in a currency
 */
public class Price {
    private final BigDecimal value;
    private final Currency currency;

    public Price(BigDecimal value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal getValue() {
        return value;
    }

    public Currency getCurrency() {
        return currency;
    }
}
