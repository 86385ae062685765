/*
 * Runs on the Swing event thread, queued by ActiveConnectionsListener when a connection ends, and
 * removes that connection's row from activeTableModel.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

final class ConnectionRemovalTask implements Runnable {

    private Connection connection;
    private ActiveConnectionsListener adapter;

    ConnectionRemovalTask(ActiveConnectionsListener adapter, Connection connection) {
        this.adapter = adapter;
        this.connection = connection;
    }

    public final void run() {
        adapter.frame.activeTableModel.remove(connection);
    }
}
