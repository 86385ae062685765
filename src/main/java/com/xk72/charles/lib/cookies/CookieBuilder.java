package com.xk72.charles.lib.cookies;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects cookies for a request's Cookie header.
 */
public class CookieBuilder {

    private final List<CookieBase> cookies = new ArrayList<CookieBase>();

    public void add(CookieBase cookie) {
        // Cookies are kept in the order added, which is their order in the header; nothing is
        // checked here.
        cookies.add(cookie);
    }

    /**
     * The Cookie header value, e.g. "a=1; b=2"; attributes are not sent in requests. A cookie with
     * an empty name is written as its value alone.
     */
    public static String toHeaderValue(CookieBuilder builder) {
        StringBuilder sb = new StringBuilder();
        for (CookieBase cookie : builder.cookies) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // An empty name writes no '=', so nameless items from parseCookies come back without a
            // leading '='.
            if (cookie.getName().length() > 0) {
                sb.append(cookie.getName()).append('=');
            }
            sb.append(cookie.getValue());
        }
        return sb.toString();
    }
}
