package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

/**
 * A cookie's name and value. Parsed cookies keep whatever text they came with; setName and setValue
 * accept only what RFC 6265 allows: a token for the name, and cookie-octets, optionally in double
 * quotes, for the value.
 */
public abstract class CookieBase {

    /**
     * Together with control characters and DEL, these are what a cookie name may not contain;
     * space and tab are among them.
     */
    private static final String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";

    private String name;
    private String value;

    protected CookieBase(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The cookies of every Cookie header, in order. An item without '=' is a value with an empty
     * name, as browsers read it. Null headers give an empty list.
     */
    public static List<NameValue> parseCookies(Fields headers) {
        List<NameValue> cookies = new ArrayList<NameValue>();
        String[] values = headers != null ? headers.getFieldValues("Cookie") : null;
        if (values != null) {
            for (String header : values) {
                if (header == null) {
                    continue;
                }
                // Each header's items are split on ';' and trimmed; empty items, as in "a=1;;b=2",
                // are skipped.
                for (String item : header.split(";")) {
                    item = item.trim();
                    if (item.length() == 0) {
                        continue;
                    }
                    // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c".
                    int eq = item.indexOf('=');
                    if (eq >= 0) {
                        cookies.add(new NameValue(item.substring(0, eq).trim(), item.substring(eq + 1).trim()));
                    } else {
                        cookies.add(new NameValue("", item));
                    }
                }
            }
        }
        return cookies;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalCookieValueException(String.valueOf(name), "A cookie name must not be empty");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // c <= 31 covers control characters; c >= 127 covers DEL and everything outside ASCII.
            if (c <= 31 || c >= 127 || SEPARATORS.indexOf(c) >= 0) {
                throw new IllegalCookieValueException(name, "A cookie name must not contain '" + describe(c) + "'");
            }
        }
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        if (value == null) {
            throw new IllegalCookieValueException("null", "A cookie value must not be null");
        }
        String octets = value;
        // One pair of surrounding quotes is stripped before the check. A lone '"' is too short to
        // strip and fails, and an empty value passes.
        if (octets.length() >= 2 && octets.startsWith("\"") && octets.endsWith("\"")) {
            octets = octets.substring(1, octets.length() - 1);
        }
        for (int i = 0; i < octets.length(); i++) {
            char c = octets.charAt(i);
            // cookie-octet = %x21 / %x23-2B / %x2D-3A / %x3C-5B / %x5D-7E
            if (c <= 32 || c >= 127 || c == '"' || c == ',' || c == ';' || c == '\\') {
                throw new IllegalCookieValueException(value, "A cookie value must not contain '" + describe(c) + "'");
            }
        }
        // Any quotes stay in the stored value.
        this.value = value;
    }

    private static String describe(char c) {
        // Control characters and DEL print as a four-hex-digit Unicode escape so the message shows
        // them.
        return c < 32 || c == 127 ? String.format("\\u%04x", (int) c) : String.valueOf(c);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
