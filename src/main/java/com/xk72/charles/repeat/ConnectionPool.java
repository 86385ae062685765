/*
 * Bounded pool of HTTP/1 proxy connections for one host. acquire first reuses an idle connection
 * that needs no reconnect for the event. Failing that, it opens a new one while openCount is below
 * maxConnections, then re-points the oldest idle connection, and otherwise waits. release puts
 * kept-alive connections back in the idle list or closes them, and closing always frees a slot and
 * wakes waiters. The connections list is both the lock and the wait monitor for all shared state,
 * and closeAll marks the pool closed so later releases close instead of pooling.
 */
package com.xk72.charles.repeat;

import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpMessageInfo;
import com.proxy.http.HttpProxyHandler;
import com.proxy.http.HttpUtils;
import com.xk72.proxy.server.AbstractProxyRouter;
import com.proxy.ssl.CertificateSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ConnectionPool {

    private final AbstractProxyRouter connectionFactory;
    /**
     * Socket read timeout in milliseconds for new connections; zero or less leaves the socket's
     * own setting.
     */
    private final int timeout;
    /**
     * Zero means no limit on open connections.
     */
    private final int maxConnections;
    /**
     * Holds idle connections only; a connection handed out by acquire is absent until released.
     */
    private final List<HttpProxyHandler> connections = new LinkedList<HttpProxyHandler>();
    /**
     * Counts every open connection, idle or in use; it is raised under the lock before opening and
     * lowered in closeConnection.
     */
    private int openCount = 0;
    private boolean closed = false;

    public ConnectionPool(AbstractProxyRouter connectionFactory, int timeoutMillis, int maxConnectionCount) {
        this.connectionFactory = connectionFactory;
        this.timeout = timeoutMillis;
        this.maxConnections = maxConnectionCount;
    }

    /**
     * Only idle connections are closed here; ones in use are closed when released, because closed
     * is now true.
     */
    public final void closeAll() {
        synchronized (connections) {
            closed = true;
            for (HttpProxyHandler connection : connections) {
                closeConnection(connection);
            }
            connections.clear();
        }
    }

    public final HttpProxyHandler acquire(ProxyEvent event) throws IOException {
        while (true) {
            boolean createNew = false;
            synchronized (connections) {
                for (
                    Iterator<HttpProxyHandler> iter = connections.iterator();
                    iter.hasNext();
                ) {
                    HttpProxyHandler connection;
                    // Every idle connection that fits the event leaves the list, either to be
                    // reused or, if it can no longer handle requests, to be closed, which frees
                    // its slot.
                    if (!(connection = iter.next()).needsReconnect(event)) {
                        iter.remove();
                        if (connection.canHandle()) {
                            event.setKeptAlive(true);
                            event.setClientKeptAlive(true);
                            connection.updateEvent(event);
                            return connection;
                        } else {
                            closeConnection(connection);
                        }
                    }
                }
                // The slot is reserved under the lock, but the connection is opened outside it so
                // a slow connect does not block other callers. With a maximum of 4 and openCount
                // 3, the count becomes 4 and this caller opens one, while the next caller falls
                // through.
                if (maxConnections == 0 || openCount < maxConnections) {
                    ++openCount;
                    createNew = true;
                }
                
                if (!createNew) {
                    // The remaining idle connections all need a reconnect for this event, so the
                    // oldest is re-pointed with onEvent; if that throws, it is closed and its slot
                    // freed.
                    if (!connections.isEmpty()) {
                        HttpProxyHandler connection = connections.remove(0);
                        event.setKeptAlive(false);
                        event.setClientKeptAlive(false);
                        boolean opened = false;
                        try {
                            connection.onEvent(event);
                            opened = true;
                        } finally {
                            if (!opened) {
                                closeConnection(connection);
                            }
                        }
                        return connection;
                    }
                    
                    // Blocks until a slot is freed or an idle connection is returned; both notify.
                    // The loop then rescans from the start.
                    try {
                        // Waits until a slot is freed or an idle connection is returned, since
                        // both notify; the loop then rescans from the start.
                        connections.wait();
                    } catch (InterruptedException e) {
                        // Interruption is turned into InterruptedIOException so callers only have
                        // to handle IOException.
                        throw new InterruptedIOException();
                    }
                }
            }
            if (createNew) {
                return openConnection(event);
            }
        }    
    }

    /**
     * HTTPS events get a CertificateSource given an empty HttpMessageInfo, and plain events get an
     * HttpProxyHandler. Both mark the event as not kept-alive and apply the timeout, and any
     * failure closes the half-built connection, which also returns the slot reserved in acquire.
     */
    private HttpProxyHandler openConnection(ProxyEvent event) throws IOException {
        if (event.getProtocol() != null && HttpUtils.isHttpsScheme(event.getProtocol())) {
            CertificateSource secureConnection = new CertificateSource(connectionFactory);
            boolean opened = false;
            try {
                event.setKeptAlive(false);
                event.setClientKeptAlive(false);
                ((CertificateSource) secureConnection).connect(event);
                Socket socket = ((CertificateSource) secureConnection).getSocket();
                if (timeout > 0) {
                    socket.setSoTimeout(timeout);
                }
                ((CertificateSource) secureConnection).setExternalProxy(event, new HttpMessageInfo());
                opened = true;
                return secureConnection;
            } finally {
                if (!opened) {
                    closeConnection(secureConnection);
                }
            }
        } else {
            HttpProxyHandler connection = new HttpProxyHandler(connectionFactory);
            boolean opened = false;
            try {
                event.setKeptAlive(false);
                event.setClientKeptAlive(false);
                connection.connect(event);
                Socket socket = connection.getSocket();
                if (timeout > 0) {
                    socket.setSoTimeout(timeout);
                }
                opened = true;
                return connection;
            } finally {
                if (!opened) {
                    closeConnection(connection);
                }
            }
        }
    }

    /**
     * Disconnect errors are ignored by close. The slot is always given back and waiters are woken,
     * even when disconnect fails.
     */
    private void closeConnection(HttpProxyHandler connection) {
        try {
            connection.close();
        } finally {
            synchronized (connections) {
                --openCount;
                connections.notifyAll();
            }
        }
    }

    /**
     * When keepAlive is false the connection is closed and its slot freed instead of being pooled.
     */
    public final void release(HttpProxyHandler connection, boolean keepAlive) {
        if (!keepAlive) {
            closeConnection(connection);
            return;
        }

        synchronized (connections) {
            // A pool closed by closeAll stops taking connections back, so the connection is closed
            // outside the lock.
            if (!closed) {
                connections.add(connection);
                connections.notifyAll();
                return;
            }
        }
        closeConnection(connection);
    }
}
