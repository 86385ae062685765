/*
 * Defers adding a connection to the table model until run, reaching the model through the
 * listener's frame.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

final class ConnectionAddTask implements Runnable {
    private ActiveConnectionsListener listener;
    private Connection connection;

    ConnectionAddTask(ActiveConnectionsListener listener, Connection connection) {
        this.listener = listener;
        this.connection = connection;
    }

    public final void run() {
        listener.frame.activeTableModel.add(connection);
    }
}
