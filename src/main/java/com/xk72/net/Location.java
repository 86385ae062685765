package com.xk72.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

/**
 * A location as protocol, host, port, path and query. Used both for a concrete request and as a
 * pattern: in a pattern each part may hold the wildcards * and ?, and a null or empty part matches
 * anything (see CategoryMatcher). The port is kept as text so that a pattern can hold wildcards.
 */
public class Location implements Cloneable {
    private String protocol;
    private String host;
    private String port;
    private String path;
    private String query;

    public Location() {
    }

    /**
     * Parses the pattern form written by toString: [protocol://][host][:port][/path][?query].
     */
    public Location(String pattern) {
        // Surrounding whitespace is ignored. Parts the text does not contain stay null.
        String rest = pattern.trim();
        // Without "://" the whole text is read as host, port, path and query, and the protocol
        // stays null.
        int i = rest.indexOf("://");
        if (i >= 0) {
            // "://example.com" leaves the protocol null, not empty.
            protocol = emptyToNull(rest.substring(0, i));
            rest = rest.substring(i + 3);
        }
        // The first '/' starts the path; only after it is '?' taken as the query separator, since
        // before it '?' is a wildcard in the host.
        String hostPart = rest;
        i = rest.indexOf('/');
        if (i >= 0) {
            hostPart = rest.substring(0, i);
            String pathPart = rest.substring(i);
            // Only the first '?' splits; any later '?' stays in the query.
            int q = pathPart.indexOf('?');
            if (q >= 0) {
                query = emptyToNull(pathPart.substring(q + 1));
                pathPart = pathPart.substring(0, q);
            }
            // The path keeps its leading '/', so "/" alone stays "/" and is not null.
            path = emptyToNull(pathPart);
        }
        // An IPv6 address in brackets holds colons of its own.
        int c = hostPart.lastIndexOf(':');
        // "[::1]:8080" gives host "[::1]" and port "8080"; "[::1]" alone has no port.
        if (c >= 0 && c > hostPart.lastIndexOf(']')) {
            // A trailing ':' with nothing after it is removed, and the port stays null.
            port = emptyToNull(hostPart.substring(c + 1));
            hostPart = hostPart.substring(0, c);
        }
        host = emptyToNull(hostPart);
    }

    public Location(String protocol, String host) {
        this(protocol, host, null, null, null);
    }

    public Location(String protocol, String host, int port) {
        this(protocol, host, port, null, null);
    }

    public Location(String protocol, String host, int port, String path, String query) {
        // The port is stored as decimal text, so 443 becomes "443".
        this(protocol, host, String.valueOf(port), path, query);
    }

    public Location(String protocol, String host, String port, String path, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.query = query;
    }

    /**
     * Parses a URL such as a Map Remote destination; empty parts become null. Text that is not a
     * URL (for example without a protocol) is read in the pattern form.
     */
    public static Location parseURL(String url) {
        try {
            URL u = new URL(url.trim());
            // getPort gives -1 when the URL names no port. The protocol's default port is not
            // filled in, so the port stays null.
            return new Location(u.getProtocol(), emptyToNull(u.getHost()), u.getPort() == -1 ? null : String.valueOf(u.getPort()), emptyToNull(u.getPath()), emptyToNull(u.getQuery()));
        } catch (MalformedURLException e) {
            // Text without a protocol that URL knows, such as "*.example.com/api", is read in the
            // pattern form.
            return new Location(url);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * The same protocol, host and port without path and query.
     */
    public Location toHostPattern() {
        // Null path and query match anything, so this pattern covers every path on the host.
        return new Location(protocol, host, port, null, null);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public Location clone() {
        try {
            // A shallow copy is enough because every field is an immutable String.
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new InternalError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        // Null and empty parts count as different here, even though they match alike.
        return Objects.equals(protocol, other.protocol) && Objects.equals(host, other.host) && Objects.equals(port, other.port)
                && Objects.equals(path, other.path) && Objects.equals(query, other.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, host, port, path, query);
    }

    /**
     * The pattern form read by Location(String), e.g. "https://*.example.com:443/api/*?id=*".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An empty protocol, port or query writes nothing, so it reads back as null.
        if (protocol != null && !protocol.isEmpty()) {
            sb.append(protocol).append("://");
        }
        if (host != null) {
            sb.append(host);
        }
        if (port != null && !port.isEmpty()) {
            sb.append(':').append(port);
        }
        // The path is written as it is; Location(String) reads it back as a path only if it starts
        // with '/'.
        if (path != null) {
            sb.append(path);
        }
        if (query != null && !query.isEmpty()) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}
