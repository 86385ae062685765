package com.xk72.charles.model;

/**
 * A name and value carried on a proxy event, to be set as a property of the transaction recorded
 * from it.
 */
public class NamedAttribute {

    private final String name;

    private final Object value;

    /**
     * Stored as given; the value may be any object, including null.
     */
    public NamedAttribute(final String name, final Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
