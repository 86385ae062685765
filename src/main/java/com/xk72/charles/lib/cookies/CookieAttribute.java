package com.xk72.charles.lib.cookies;

/**
 * A Set-Cookie attribute; the value is null for an attribute without '=', such as "Partitioned".
 */
public class CookieAttribute {

    private final String name;
    private final String value;

    public CookieAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value writes the bare name; an empty value still writes "name=".
        return value != null ? name + "=" + value : name;
    }
}
