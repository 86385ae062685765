package com.xk72.charles.lib.cookies;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of a Set-Cookie header that Cookie has no property for, such as SameSite, in the
 * order they came.
 */
public class CookieAttributes {

    private final List<CookieAttribute> attributes = new ArrayList<CookieAttribute>();

    public void add(String name, String value) {
        // Duplicate names are kept.
        attributes.add(new CookieAttribute(name, value));
    }

    public List<CookieAttribute> getAttributes() {
        // Returns the live list, so changes to it change these attributes.
        return attributes;
    }
}
