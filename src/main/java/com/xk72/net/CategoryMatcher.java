package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Matches a Location against lists of location entries whose locations are patterns. Each part of a
 * pattern may use * (any run of characters) and ? (any one character); a null or empty part matches
 * anything. Protocol and host compare ignoring case; port, path and query compare exactly. A part
 * the location lacks is matched as empty text.
 */
public final class CategoryMatcher {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private CategoryMatcher() {
    }

    /**
     * Whether any enabled entry matches.
     */
    public static boolean matches(Location location, Collection<? extends ClientSSLCertificateEntry> entries) {
        return matches(location, entries, false, false);
    }

    /**
     * Whether any enabled entry matches; the flags leave the path or query of the patterns out, for
     * decisions made per host or connection.
     */
    public static boolean matches(Location location, Collection<? extends ClientSSLCertificateEntry> entries, boolean ignorePath, boolean ignoreQuery) {
        // Entries are tried in iteration order, and the first match ends the scan. An empty
        // collection gives false.
        for (ClientSSLCertificateEntry entry : entries) {
            if (entry.isEnabled() && locationMatches(entry.getLocation(), location, ignorePath, ignoreQuery)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first enabled entry that matches, or null.
     */
    public static <T extends ClientSSLCertificateEntry> T findMatch(Location location, Collection<? extends T> entries) {
        // Disabled entries are skipped, and no filter applies.
        return findMatch(location, entries, true, null);
    }

    /**
     * The first matching entry, or null; disabled entries count only when enabledOnly is false.
     */
    public static <T extends ClientSSLCertificateEntry> T findMatch(Location location, Collection<? extends T> entries, boolean enabledOnly) {
        return findMatch(location, entries, enabledOnly, null);
    }

    /**
     * The first matching entry that the filter also accepts (a null filter accepts all), or null.
     */
    public static <T extends ClientSSLCertificateEntry> T findMatch(Location location, Collection<? extends T> entries, boolean enabledOnly, Predicate<? super T> filter) {
        for (T entry : entries) {
            // The filter runs last, so it is called only for entries that already match.
            if ((!enabledOnly || entry.isEnabled()) && locationMatches(entry.getLocation(), location, false, false) && (filter == null || filter.test(entry))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Every enabled entry that matches, in list order.
     */
    public static <T extends ClientSSLCertificateEntry> List<T> findMatches(Location location, Collection<? extends T> entries) {
        // Never null; the list is empty when nothing matches.
        List<T> result = new ArrayList<>();
        for (T entry : entries) {
            if (entry.isEnabled() && locationMatches(entry.getLocation(), location, false, false)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * The part of the path that a trailing * of the pattern's path stands for, e.g. "img/a.png" for
     * "/static/*" and "/static/img/a.png". The whole path when the pattern has no path; null when the
     * pattern's path does not end in * or does not match.
     */
    public static String relativePath(Location pattern, String path) {
        String p = pattern.getPath();
        if (p == null || p.isEmpty()) {
            return path;
        }
        if (path == null || !p.endsWith("*")) {
            return null;
        }
        // The pattern's path without its trailing *. It may still hold wildcards of its own.
        String prefix = p.substring(0, p.length() - 1);
        // The shortest prefix that matches leaves the most to the trailing *.
        for (int i = 0; i <= path.length(); i++) {
            // With prefix "/static/" and path "/static/img/a.png", i = 8 is the first match and
            // leaves "img/a.png".
            if (wildcardMatch(prefix, path.substring(0, i), false)) {
                return path.substring(i);
            }
        }
        // No prefix of path matches the pattern.
        return null;
    }

    private static boolean locationMatches(Location pattern, Location location, boolean ignorePath, boolean ignoreQuery) {
        // A null pattern matches nothing. Parts are checked in order and stop at the first
        // mismatch.
        return pattern != null
                && partMatches(pattern.getProtocol(), location.getProtocol(), true)
                && partMatches(pattern.getHost(), location.getHost(), true)
                && partMatches(pattern.getPort(), location.getPort(), false)
                && (ignorePath || partMatches(pattern.getPath(), location.getPath(), false))
                && (ignoreQuery || partMatches(pattern.getQuery(), location.getQuery(), false));
    }

    private static boolean partMatches(String pattern, String value, boolean ignoreCase) {
        // A missing value is matched as empty text, so a pattern part "*" still matches it but "a"
        // does not.
        return pattern == null || pattern.isEmpty() || wildcardMatch(pattern, value == null ? "" : value, ignoreCase);
    }

    /**
     * Matches left to right and backtracks only to the last *. With "a*c" and "abbc", the * first
     * takes nothing, then "b", then "bb", and then "c" matches.
     */
    private static boolean wildcardMatch(String pattern, String value, boolean ignoreCase) {
        int p = 0;
        int v = 0;
        // Position of the last * seen, and the value position it is currently taken to reach.
        int star = -1;
        int mark = 0;
        while (v < value.length()) {
            // A * first stands for no characters; the branch below widens it as needed.
            if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = v;
            } else if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.regionMatches(ignoreCase, p, value, v, 1))) {
                p++;
                v++;
            } else if (star >= 0) {
                // Let the last * take one more character and retry from there.
                p = star + 1;
                v = ++mark;
            } else {
                // A mismatch with no earlier * to widen fails the whole match.
                return false;
            }
        }
        // Trailing * match empty text, so "ab*" matches "ab".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }
}
