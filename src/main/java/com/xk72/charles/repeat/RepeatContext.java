/*
 * Holds the state shared by one repeat run. That is a throttled proxy router wired to the app's
 * listeners, throttling and external proxy settings, plus connection pools created lazily per host
 * and HTTP/2 connections per scheme, host and port. Repeaters call getConnection and release for
 * HTTP/1 and getHttp2Connection for HTTP/2. close shuts everything down, after which getConnection
 * throws and getHttp2Connection returns null. Access to both maps and the closed flag is guarded
 * by synchronized on this.
 */
package com.xk72.charles.repeat;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.ProxyManager;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpMessageInfo;
import com.xk72.proxy.server.DummyProxyServer;
import com.xk72.proxy.server.ThrottledProxyRouter;
import com.proxy.ssl.CertificateSource;
import com.xk72.throttle.LatencyController;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class RepeatContext {

    /**
     * 300000 ms, five minutes, used as the socket read timeout for pooled and HTTP/2 connections.
     */
    private static int timeoutMillis = 300000;
    private final ThrottledProxyRouter proxy;
    private final boolean recordOnly;
    private boolean closed;
    private final Map<String, ConnectionPool> hostPools;
    private final Map<String, Http2Connection> h2Connections;

    private static ThrottledProxyRouter createProxy() {
        DummyProxyServer proxy = new DummyProxyServer();
        proxy.setListeners(CharlesContext.getInstance().getProxyManager().getListeners());
        ProxyManager.configureThrottling(new LatencyController(null), proxy, CharlesContext.getInstance().getConfiguration().getThrottlingConfiguration());
        proxy.setActive(CharlesContext.getInstance().getProxyManager().isThrottlingEnabled());
        ProxyManager.configureExternalProxy(proxy, CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration());
        return proxy;
    }

    private static void applyListeners(EventSource source) {
        source.setListeners(CharlesContext.getInstance().getProxyManager().getListeners());
    }

    /**
     * Throttling on the router is active only if it was enabled in the proxy manager when the
     * context was built.
     */
    public RepeatContext(boolean recordOnly) {
        DummyProxyServer proxy = new DummyProxyServer();
        proxy.setListeners(CharlesContext.getInstance().getProxyManager().getListeners());
        ProxyManager.configureThrottling(new LatencyController(null), proxy, CharlesContext.getInstance().getConfiguration().getThrottlingConfiguration());
        proxy.setActive(CharlesContext.getInstance().getProxyManager().isThrottlingEnabled());
        ProxyManager.configureExternalProxy(proxy, CharlesContext.getInstance().getConfiguration().getExternalProxyConfiguration());
        this.proxy = proxy;
        closed = false;
        hostPools = new HashMap<String, ConnectionPool>();
        h2Connections = new HashMap<String, Http2Connection>();
        this.recordOnly = recordOnly;
    }

    /**
     * Errors from shutting down an HTTP/2 connection are ignored so the rest still close; the
     * router is reset after the lock is released.
     */
    public final void close() {
        synchronized (this) {
            closed = true;
            for (ConnectionPool pool : hostPools.values()) {
                pool.closeAll();
            }
            hostPools.clear();
            for (Http2Connection h2 : h2Connections.values()) {
                try {
                    h2.shutdown();
                } catch (IOException e) {
                }
            }
            h2Connections.clear();
        }
        proxy.reset();
    }

    public final ThrottledProxyRouter getProxy() {
        return proxy;
    }

    public final boolean isRecordOnly() {
        return recordOnly;
    }

    /**
     * Throws an unchecked exception once the context is closed, and otherwise may block in the
     * pool's acquire.
     */
    public final ConnectionRequest getConnection(ProxyEvent event) throws IOException {
        ConnectionPool pool = hostPool(event.getHost());
        if (pool == null) {
            throw new RuntimeException("Repeat context closed");
        } else {
            return new ConnectionRequest(pool, pool.acquire(event));
        }
    }

    /**
     * Pools are keyed by host name alone, so different ports or schemes on one host share a single
     * pool of at most 4 connections.
     */
    private ConnectionPool hostPool(String host) {
        synchronized (this) {
            if (closed) {
                return null;
            } else {
                ConnectionPool connection = hostPools.get(host);
                if (connection == null) {
                    connection = new ConnectionPool(proxy, timeoutMillis, 4);
                    hostPools.put(host, connection);
                }
                return connection;
            }
        }
    }

    public static void noop() {
    }

    /**
     * Hands the connection back to the pool it came from; reusable false makes the pool close it.
     */
    public static void release(ConnectionRequest connection, boolean reusable) {
        connection.getRequest().release(connection.getConnection(), reusable);
    }

    public final Http2Connection getHttp2Connection(ProxyEvent event) throws IOException {
        String key = event.getProtocol() + "://" + event.getHost() + ":" + event.getPortOrDefault();
        synchronized (this) {
            if (closed) {
                return null;
            }
            Http2Connection h2 = h2Connections.get(key);
            // A missing or inactive entry is replaced by a new connection opened while holding the
            // lock; a reused one marks the event kept-alive.
            if (h2 == null || !h2.isActive()) {
                h2 = openHttp2(event);
                h2Connections.put(key, h2);
            } else {
                event.setKeptAlive(true);
                event.setClientKeptAlive(true);
            }
            return h2;
        }
    }

    /**
     * Opens a TLS connection with the context timeout and passes setExternalProxy an
     * HttpMessageInfo whose only header line is "h2".
     */
    private Http2Connection openHttp2(ProxyEvent event) throws IOException {
        CertificateSource secureConnection = new CertificateSource(proxy);
        secureConnection.connect(event);
        Socket socket = secureConnection.getSocket();
        socket.setSoTimeout(timeoutMillis);
        HttpMessageInfo h2Headers = new HttpMessageInfo();
        h2Headers.setHeaderLines(Arrays.asList(new String[]{"h2"}));
        secureConnection.setExternalProxy(event, h2Headers);
        return new Http2Connection(secureConnection, event);
    }
}
