/*
 * A name paired with an amount, stored under its name, so two entries with one name share a
 * storage key.
 */
package com.gartara.data;

public class NamedAmount extends DbEntity<NamedAmount> {
    public String name;
    public double amount;

    public NamedAmount() {
        super(NamedAmount.class);
    }

    public NamedAmount(String name, double amount) {
        super(NamedAmount.class);
        this.name = name;
        this.amount = amount;
    }

    @Override
    public String getKey() {
        return name;
    }
}
