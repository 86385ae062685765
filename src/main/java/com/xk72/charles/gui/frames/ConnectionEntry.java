/*
 * Holds the per-connection state for the active connections view. The connection, its remote
 * socket address and its start time are fixed at construction. The activity time, the counters and
 * the previous and next links are volatile, so a write made on one thread is visible to readers on
 * another.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

final class ConnectionEntry {

    public final Connection connection;
    public int port;
    public final List<ProxyEndpoint> entries = new LinkedList<ProxyEndpoint>();
    public final Date startTime;
    public final InetSocketAddress remoteAddress;

    public volatile Date lastActivity;
    public volatile ConnectionEntry previous;
    public volatile ConnectionEntry next;
    public volatile boolean active = true;
    public volatile int requestCount = 0;
    public volatile int errorCount = 0;

    public ConnectionEntry(Connection owner, int port) {
        this.connection = owner;
        // The remote address and port are read from the connection's owner once, at construction,
        // and a later change there is not reflected.
        this.remoteAddress = new InetSocketAddress(owner.getOwner().getRemoteAddress(), owner.getOwner().getRemotePort());
        this.port = port;
        this.startTime = new Date();
    }
}
