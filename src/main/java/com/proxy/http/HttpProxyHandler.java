/*
 * Opens and tracks the outbound socket for proxied exchanges. connect takes one of three paths, in
 * this order: an external proxy for the event's protocol, a SOCKS proxy, or a direct connection to
 * the target's addresses. It then records addresses, ports, timings and attributes on the event
 * and wraps the socket streams. needsReconnect checks a new event against the state the last
 * connect left in proxyProtocol, socksHost, socksPort and the inherited remoteAddress, remotePort
 * and connection fields, using the same branch order so both methods agree. updateEvent copies
 * that state onto events that lack it.
 */
package com.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.dns.DnsResolver;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.proxy.server.AbstractProxyRouter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpProxyHandler extends com.xk72.proxy.RemoteEndpointFilter {
    private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpRemoteConnection");
    protected AbstractProxyRouter connector;
    /**
     * Null for a direct connection; otherwise the event protocol of the external proxy in use, or
     * "socks".
     */
    private String proxyProtocol;
    /**
     * Target host and port of the last SOCKS connection, compared by needsReconnect.
     */
    private String socksHost;
    private int socksPort;

    public HttpProxyHandler(final AbstractProxyRouter connector) {
        this.connector = connector;
    }

    @Override
    public boolean usesExternalProxy() {
        return proxyProtocol != null && !"socks".equals(proxyProtocol);
    }

    @Override
    public void connect(final ProxyEvent event) throws IOException {
        final long startTime;

        if (isHttpRoute(event) && connector.isAllowed(event.getHost(), event.getRemoteAddress(), event.getProtocol())) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Establishing " + event.getProtocol() + " proxy connection");
            }

            proxyProtocol = event.getProtocol();
            // The direct-connection fields are cleared so later checks don't match a stale direct
            // target.
            remoteAddress = null;
            remotePort = 0;
            event.setExternalProxyProtocol(proxyProtocol);

            connector.onClose(event);
            // Timing starts after onClose, so the connect duration counts only from here to the
            // end of connect.
            startTime = System.currentTimeMillis();
            connection = connector.connectExternal(event.getProtocol(), event.getHost(), event.getPortOrDefault());

            event.setProxyAddress(connection.getInetAddress());
            event.setProxyPort(connection.getPort());
        } else if (connector.isAllowed(event.getHost(), event.getRemoteAddress(), "socks")) {

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Establishing SOCKS proxy connection");
            }

            proxyProtocol = "socks";
            remoteAddress = null;
            remotePort = 0;
            event.setExternalProxyProtocol(proxyProtocol);

            connector.onClose(event);
            startTime = System.currentTimeMillis();
            connection = connector.connectViaSocks(event.getProtocol(), event.getRemoteAddress(), event.getHost(), event.getPortOrDefault());
            socksHost = event.getHost();
            socksPort = event.getPortOrDefault();

            event.setProxyAddress(connection.getInetAddress());
            event.setProxyPort(connection.getPort());
        } else {
            proxyProtocol = null;
            final InetAddress[] addresses;
            // DNS runs only when the event carries no address; the duration is set in finally so
            // failed lookups are timed too.
            if (event.getRemoteAddress() == null) {
                connector.onTimeout(event);
                final long dnsStartTime = System.currentTimeMillis();
                try {
                    addresses = DnsResolver.resolve(event.getHost());
                } finally {
                    event.setDnsDuration(System.currentTimeMillis() - dnsStartTime);
                }
            } else {
                addresses = new InetAddress[]{event.getRemoteAddress()};
            }

            remotePort = event.getRemotePort();
            // A remote port of 0 counts as unset; the default port is used and written back to the
            // event.
            if (remotePort == 0) {
                remotePort = event.getPortOrDefault();
                event.setRemotePort(remotePort);
            }

            connector.onClose(event);
            startTime = System.currentTimeMillis();
            IOException rethrow = null;
            // Addresses are tried in order until one opens; rethrow keeps the first failure and is
            // cleared on success, so the first error is thrown only when every address fails.
            for (final InetAddress addr : addresses) {
                try {
                    remoteAddress = addr;
                    event.setRemoteAddress(addr);
                    connection = connector.openSocket(event.getProtocol(), addr, event.getHost(), remotePort);
                    rethrow = null;
                    break;
                } catch (IOException e) {
                    if (rethrow == null) {
                        rethrow = e;
                    }
                    LOG.fine("Error connecting to IP address " + addr + ": " + e.getMessage());
                }
            }
            if (rethrow != null) {
                throw rethrow;
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Established connection to " + connection.getRemoteSocketAddress());
        }

        socket = connection;
        recordConnectionAttributes(event);
        event.setRemoteLocalPort(socket.getLocalPort());
        event.setKeptAlive(false);
        outputStream = connection.getOutputStream();
        inputStream = connection.getInputStream();
        event.setConnectDuration(System.currentTimeMillis() - startTime);
        connector.onFinished(event);
        bufferedOutput = new ProxyOutputStream(outputStream);
        bufferedInput = new HttpMessageParser(inputStream);
    }

    /**
     * Events with no connection count as HTTP; SOCKS and FORWARD routes do not, and any route
     * outside the listed cases throws.
     */
    private static boolean isHttpRoute(final ProxyEvent event) {
        final Connection connection;

        if ((connection = event.getConnection()) == null) {
            // No connection is associated with the event.
            return true;
        }

        final Connection.Route route = connection.getRoute();
        switch (route) {
            case SOCKS:
            case FORWARD:
                return false;
            case HTTP:
            case REVERSE:
            case SOCKS_HTTP:
            case FORWARD_HTTP:
                return true;
        }
        throw new IllegalArgumentException("Unrecognised route " + route);
    }

    @Override
    public boolean needsReconnect(final ProxyEvent event) {
        if (isHttpRoute(event) && connector.isAllowed(event.getHost(), event.getRemoteAddress(), event.getProtocol())) {
            // On the external proxy path only the protocol is compared: a socket opened for
            // "https" is replaced for an "http" event, and host and port are not checked.
            return !objectsEqual(proxyProtocol, event.getProtocol());
        }

        if (connector.isAllowed(event.getHost(), event.getRemoteAddress(), "socks")) {
            // SOCKS reuse needs the last connection to be SOCKS to the same host and port.
            return !objectsEqual(proxyProtocol, "socks") ||
                    !(event.getHost().equals(socksHost) && event.getPortOrDefault() == socksPort);
        }

        // On the direct path an unset port falls back to the default, as in connect, before the
        // ports are compared.
        int remotePort = event.getRemotePort();
        if (remotePort == 0) {
            remotePort = event.getPortOrDefault();
        }

        if (remotePort != this.remotePort)
            return true;

        // An explicit address is compared as is, without DNS.
        if (event.getRemoteAddress() != null)
            return !objectsEqual(event.getRemoteAddress(), remoteAddress);

        // getHostName on the current address may do a reverse lookup; if it equals the event host,
        // the socket is reused without resolving.
        final String lastHostname = (remoteAddress == null ? null : remoteAddress
                .getHostName());
        if (objectsEqual(event.getHost(), lastHostname))
            return false;

        // Otherwise the host is resolved and the socket is reused only if one result equals the
        // current address, which is then stored on the event; an unknown host forces a reconnect.
        final long startTime = System.currentTimeMillis();
        try {
            final InetAddress[] addrs = DnsResolver
                    .resolve(event.getHost());
            for (final InetAddress addr : addrs) {
                if (objectsEqual(addr, remoteAddress)) {
                    event.setRemoteAddress(addr);
                    return false;
                }
            }
            return true;
        } catch (final UnknownHostException e) {
            return true;
        } finally {
            event.setDnsDuration(System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Fills only the values the event lacks (null address, port 0, local port 0), so values
     * already set win.
     */
    @Override
    public final void updateEvent(final ProxyEvent event) {
        if (event.getRemoteAddress() == null)
            event.setRemoteAddress(remoteAddress);

        if (event.getRemotePort() == 0)
            event.setRemotePort(remotePort);

        if (socket != null && event.getRemoteLocalPort() == 0) {
            event.setRemoteLocalPort(socket.getLocalPort());
        }

        // Proxy address and port are copied only when a proxy is in use and a connection exists.
        if (proxyProtocol != null) {
            event.setExternalProxyProtocol(proxyProtocol);
            if (connection != null) {
                event.setProxyAddress(connection.getInetAddress());
                event.setProxyPort(connection.getPort());
            }
        }

        recordConnectionAttributes(event);
    }

    /**
     * Labels the connection "#" plus its identity hash; with a proxy it also adds an entry keyed
     * like "socks proxy" that holds the proxy's address and port.
     */
    private void recordConnectionAttributes(final ProxyEvent event) {
        if (connection != null) {
            event.setConnectionAttribute("Server Connection", "#" + System.identityHashCode(connection));
            if (proxyProtocol != null) {
                event.setConnectionAttribute(proxyProtocol + " proxy", connection.getInetAddress().toString() + ":" + connection.getPort());
            }
        }
    }

    private int getRemotePort() {
        return System.identityHashCode(connection);
    }

    /**
     * Builds "#" plus the connection's identity hash, adding the host name in brackets when a
     * remote address is known.
     */
    public final String getLocalPort() {
        final InetAddress inetAddress = getRemoteAddress();
        if (inetAddress == null) {
            return "#" + System.identityHashCode(connection);
        }
        return "#" + System.identityHashCode(connection) + " ["
                + inetAddress.getHostName() + "]";
    }

    @Override
    public boolean isReusable() {
        return false;
    }
}
