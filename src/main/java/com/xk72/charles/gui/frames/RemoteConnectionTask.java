/*
 * Runs on the Swing event thread after ActiveConnectionsListener learns that a connection reached
 * its remote side, and passes the connection and the full event to
 * activeTableModel.remoteConnection.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

final class RemoteConnectionTask implements Runnable {

    private ProxyEvent event;
    private ActiveConnectionsListener adapter;

    RemoteConnectionTask(ActiveConnectionsListener adapter, ProxyEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    public final void run() {
        adapter.frame.activeTableModel.remoteConnection(event.getConnection(), event);
    }
}
