/*
 * Checks Location patterns through CategoryMatcher against anonymous certificate entries: host
 * wildcards and their case, single-character port wildcards, path and query patterns, skipped
 * disabled entries, the path left over after a trailing *, and parsing a pattern string and its
 * text form.
 */
package com.xk72.net;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LocationTest {

    /**
     * A stub that carries only a location and an enabled flag, which is all the matcher calls
     * shown here read.
     */
    private static ClientSSLCertificateEntry entry(Location location, boolean enabled) {
        return new ClientSSLCertificateEntry() {
            @Override
            public Location getLocation() {
                return location;
            }

            @Override
            public boolean isEnabled() {
                return enabled;
            }
        };
    }

    @Test
    void wildcardMatching() {
        List<ClientSSLCertificateEntry> ssl = Arrays.asList(entry(new Location(null, "*.Example.com"), true), entry(new Location("host?.test:8443"), true));
        // SSL locations as InterceptRouter checks them
        assertTrue(CategoryMatcher.matches(new Location("https", "www.example.COM", 443), ssl));
        assertFalse(CategoryMatcher.matches(new Location("https", "example.com", 443), ssl));
        // The ? in host? stands for one character, so host1 matches and host12 does not. The
        // pattern also fixes port 8443, so port 443 fails.
        assertTrue(CategoryMatcher.matches(new Location("https", "host1.test", 8443), ssl));
        assertFalse(CategoryMatcher.matches(new Location("https", "host12.test", 8443), ssl));
        assertFalse(CategoryMatcher.matches(new Location("https", "host1.test", 443), ssl));

        // path and query patterns, disabled entries, and host-only matching
        ClientSSLCertificateEntry api = entry(new Location("http", "api.test", null, "/v?/*", "key=*"), true);
        List<ClientSSLCertificateEntry> both = Arrays.asList(entry(new Location(null, "api.test"), false), api);
        // The disabled host-only entry comes first but is passed over, and the enabled api entry
        // is returned as the same object.
        assertSame(api, CategoryMatcher.findMatch(new Location("http", "api.test", 80, "/v1/users", "key=1"), both));
        // The entry's query pattern key=* needs a query, so a request with none finds no match.
        assertNull(CategoryMatcher.findMatch(new Location("http", "api.test", 80, "/v1/users", null), both));
        assertNotNull(CategoryMatcher.findMatch(new Location("http", "api.test", 80, "/", null), both, false));
        assertTrue(CategoryMatcher.matches(new Location("http", "api.test", 80), both, true, true));

        // Map Remote / Map Local keep what the trailing * stands for
        assertEquals("img/a.png", CategoryMatcher.relativePath(new Location("example.com/static/*"), "/static/img/a.png"));
        // Without a path pattern, the whole request path comes back unchanged.
        assertEquals("/x", CategoryMatcher.relativePath(new Location(null, "example.com"), "/x"));

        Location parsed = new Location("https://*.example.com:44?/a/*?q=1");
        // The port is kept as the text 44?, so a wildcard port survives parsing along with the
        // scheme, host, path and query.
        assertEquals(new Location("https", "*.example.com", "44?", "/a/*", "q=1"), parsed);
        // Parsing toString's output gives an equal Location, so the text form keeps every part of
        // the pattern.
        assertEquals(parsed, new Location(parsed.toString()));
        // parseURL fills in the port as text and leaves the query null when the URL has none.
        assertEquals(new Location("http", "localhost", "8080", "/new", null), Location.parseURL("http://localhost:8080/new"));
    }
}
