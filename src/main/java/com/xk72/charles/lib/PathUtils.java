package com.xk72.charles.lib;

import java.nio.charset.StandardCharsets;

/**
 * Helpers for the path part of URLs.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Decodes the %XX escapes of a URL path as UTF-8; unlike in a query string, '+' stays '+'.
     */
    public static String decode(String path) {
        // In a path '+' is literal, so "a+b.html" stays as it is.
        return QueryStringCodec.decode(path, StandardCharsets.UTF_8, false);
    }

    /**
     * The file path a URL path and query stand for, e.g. "a/b%20c.html?x=1" gives "a/b c.html":
     * the query and any fragment are dropped and the path is decoded.
     */
    public static String toLocalPath(String pathAndQuery) {
        int end = pathAndQuery.length();
        // Whichever of '?' and '#' comes first ends the path, e.g. "a#x?y" gives "a".
        int query = pathAndQuery.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = pathAndQuery.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return decode(pathAndQuery.substring(0, end));
    }
}
