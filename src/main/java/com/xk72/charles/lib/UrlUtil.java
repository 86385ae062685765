package com.xk72.charles.lib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds URLs for any scheme the proxy sees. java.net.URL only knows the schemes it has handlers
 * for, so URLs of other schemes (ws, wss, or none at all) get a handler that parses them the same
 * way but cannot open connections.
 */
public final class UrlUtil {

    /**
     * A scheme as RFC 3986 writes it, then ':'; DOTALL lets the rest span line breaks.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:.*", Pattern.DOTALL);

    private static final URLStreamHandler ANY_SCHEME_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // URLs of this handler can be parsed and printed but never opened.
            throw new IOException("No connection handler for " + u.getProtocol() + " URLs");
        }
    };

    private UrlUtil() {
    }

    /**
     * The port is -1 for the scheme's default. Throws IllegalArgumentException for a port below -1.
     */
    public static URL createURL(String protocol, String host, int port, String file) {
        try {
            try {
                // The JDK's own handler is tried first; an unknown protocol throws
                // MalformedURLException.
                return new URL(protocol, host, port, file);
            } catch (MalformedURLException e) {
                return new URL(protocol, host, port, file, ANY_SCHEME_HANDLER);
            }
        } catch (MalformedURLException e) {
            // An invalid port, such as -2, fails in both constructors and ends up here as an
            // unchecked exception.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Parses an absolute URL of any scheme.
     */
    public static URL parseURL(String spec) throws MalformedURLException {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            if (spec == null || !SCHEME.matcher(spec).matches()) {
                throw e;
            }
            // The fallback handler's getDefaultPort gives -1, which getDefaultPort below then
            // replaces for ws and wss.
            return new URL(null, spec, ANY_SCHEME_HANDLER);
        }
    }

    /**
     * The port the URL's scheme uses when the URL names none; -1 for an unknown scheme.
     */
    public static int getDefaultPort(URL url) {
        int port = url.getDefaultPort();
        if (port == -1) {
            // Locale.ROOT keeps lower-casing independent of the user's locale, e.g. of the Turkish
            // dotless i.
            String protocol = url.getProtocol().toLowerCase(Locale.ROOT);
            if (protocol.equals("ws")) {
                port = 80;
            } else if (protocol.equals("wss")) {
                port = 443;
            }
        }
        return port;
    }
}
