package com.xk72.proxy;

import com.proxy.http.HttpFields;
import com.proxy.http.HttpProxyHandler;
import com.proxy.http.HttpUtils;
import com.proxy.ssl.CertificateSource;
import com.xk72.proxy.server.SocketProxyServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the handlers for one client connection. The list is copy-on-write, so iterating it never
 * blocks adds, and iteration sees a snapshot.
 */
public class Connection {
    private final Connection parent;
    private final SocketProxyServer context;
    private final ClientSocketInfo clientInfo;
    private final Route route;
    private final List<ProxyHandler> handlers = new CopyOnWriteArrayList<ProxyHandler>();
    private volatile boolean finished = false;
    private volatile boolean retained = false;
    private volatile boolean closing = false;
    private volatile Type type;
    private volatile String sessionId;
    private volatile String label;
    private volatile String description;
    private volatile String protocolVersion;

    public Connection(SocketProxyServer context, Connection parent, ClientSocketInfo clientInfo, Route route, ProxyHandler connection) {
        this.context = context;
        this.parent = parent;
        this.clientInfo = clientInfo;
        this.route = route;
        if (connection != null)
            addHandler(connection);
    }

    public final Route getRoute() {
        return route;
    }

    /**
     * The type can be set once. Repeating the same value is allowed, but a different value throws.
     */
    public final void initType(Type newType) {
        if (type == null)
            type = newType;
        else if (type != newType)
            throw new IllegalStateException("Already initialised with different type");
    }

    /**
     * Marks the type UNUSED only when nothing was set before, and never overrides an earlier
     * initType.
     */
    public final void markUnused() {
        if (type == null)
            type = Type.UNUSED;
    }

    public final Connection getParent() {
        return parent;
    }

    public final Type getType() {
        return type;
    }

    /**
     * The closing flag is raised before release and handler close, so other threads see it early.
     * Failures in either step are swallowed.
     */
    public final void beginClose() {
        closing = true;
        try {
            clientInfo.close();
        } catch (IOException e) {
            // Ignore.
        }
        try {
            closeHandlers();
        } catch (IOException e) {
            // Ignore.
        }
    }

    public final boolean isClosing() {
        return closing;
    }

    /**
     * The client socket is released again here only if a retainer asked for it before the
     * connection finished.
     */
    public final void finishClose() {
        finished = true;
        if (retained) {
            try {
                clientInfo.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    /**
     * Marks this connection as retained, so that finishing it releases the client socket.
     *
     * @param retainIf Sets this connection to be "retained" if true.
     *
     * @return True if the connection has already finished.
     */
    public final boolean retainIfFinished(boolean retainIf) {
        // Retention can only be set here, never cleared; release clears it. The finished result
        // tells the caller whether finishClose already ran without releasing on its behalf.
        if (retainIf)
            retained = true;
        return finished;
    }

    /**
     * Clears the retained flag.
     */
    public final void release() {
        retained = false;
    }

    public final ClientSocketInfo getOwner() {
        return clientInfo;
    }

    private Iterator<ProxyHandler> connectionIterator() {
        return handlers.iterator();
    }

    public final ProxyHandler findHandler(ProxyEvent event) throws ProxyException {
        // The method comparison ignores case; any CONNECT adds a new handler without reusing an
        // existing one.
        if (event.getMethod().equalsIgnoreCase("CONNECT")) {
            // A CONNECT request always gets a new handler.
            return addHandler(new CertificateSource(context));
        } else {
            // Plain http and ws share the plain handler path. Any scheme that is neither these nor
            // an https scheme throws.
            boolean http = "http".equals(event.getProtocol()) || "ws".equals(event.getProtocol());
            boolean https = false;
            if (!http) {
                https = HttpUtils.isHttpsScheme(event.getProtocol());
                if (!https)
                    throw new ProxyException("Unsupported protocol \"" + event.getProtocol() + "\" in request \"" + ((HttpFields) event.getRequestHeader()).getRequestString() + "\"");
            }

            for (ProxyHandler handler : handlers) {
                // For https only secure handlers are considered, for http only plain ones. A
                // handler is reused when needsReconnect(event) is false.
                if (handler.isSecure() == https && !handler.needsReconnect(event))
                    return handler;
            }

            // If we got here, no existing handler was taken - so we add a suitable one.
            if (http)
                return addHandler(new HttpProxyHandler(context));
            // No reusable handler was found for an https request, so a certificate handler is
            // added.
            return addHandler(new CertificateSource(context));
        }
    }

    public final InetAddress resolveAddress(String hostName) {
        for (ProxyHandler handler : handlers) {
            if ((handler instanceof RemoteEndpointFilter)) {
                RemoteEndpointFilter filter = ((RemoteEndpointFilter) handler);
                InetAddress addr;
                if ((addr = filter.getRemoteAddress()) != null) {
                    // Host names are matched exactly and case-sensitively against the address's
                    // host name. The first matching handler wins.
                    if (hostName.equals(addr.getHostName()))
                        return addr;
                }

            }
        }
        return null;
    }

    private synchronized ProxyHandler addHandler(ProxyHandler handler) {
        handlers.add(handler);
        return handler;
    }

    /**
     * Every handler is closed even if some fail. Only the first IOException is rethrown, after
     * the list is cleared.
     */
    public final synchronized void closeHandlers() throws IOException {
        IOException closeException = null;
        for (ProxyHandler handler : handlers) {
            try {
                handler.close();
            } catch (IOException ioe) {
                if (closeException == null)
                    closeException = ioe;
            }
        }
        handlers.clear();
        if (closeException != null)
            throw closeException;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void describe(String state, String type, String status) {
        if (status != null)
            description = state + " (" + type + ") [" + status + "]";
        else
            description = state + " (" + type + ")";
    }

    public final String getDescription() {
        return description;
    }

    /**
     * HTTP version of the last request read on this connection, e.g. "HTTP/1.1".
     */
    public final String getProtocolVersion() {
        return protocolVersion;
    }

    public final void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * How the client reached the proxy.
     */
    public enum Route {
        HTTP("HTTP Proxy"),
        SOCKS("SOCKS Proxy"),
        SOCKS_HTTP("SOCKS Proxy (HTTP)"),
        FORWARD("Port Forwarding"),
        FORWARD_HTTP("Port Forwarding (HTTP)"),
        REVERSE("Reverse Proxy");

        private final String displayName;

        Route(String displayName) {
            this.displayName = displayName;
        }

        /**
         * With a connection, the local port the client connected to is added, e.g. "HTTP Proxy (8888)".
         */
        public String getDisplayName(Connection connection) {
            if (connection == null || connection.getOwner() == null)
                return displayName;
            return displayName + " (" + connection.getOwner().getLocalPort() + ")";
        }
    }

    /**
     * What the connection turned out to carry; set once by initType.
     */
    public enum Type {
        UNUSED("Unused"),
        HTTP_1("HTTP"),
        HTTP_2("HTTP/2"),
        HTTPS("HTTPS"),
        WEBSOCKET("WebSocket"),
        PROXIED("SSL Proxied"),
        OPAQUE("Opaque Tunnel"),
        OPAQUE_TLS("TLS Tunnel");

        private final String displayName;

        Type(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Only HTTP/2 streams get a parent connection, so a connection with one is marked as a stream.
         */
        public String getDisplayName(Connection connection) {
            if (connection == null || connection.getParent() == null)
                return displayName;
            return displayName + " (HTTP/2 stream)";
        }
    }

}
