package com.xk72.charles.lib.cookies;

/**
 * A cookie as a request's Cookie header sends it: a name and a value only.
 */
public class NameValue extends CookieBase {

    /**
     * No checks run here; name and value are stored as given.
     */
    public NameValue(String name, String value) {
        super(name, value);
    }
}
