/*
 * Carries a completed-transaction event until run, which lowers the in-progress count of the row
 * for the event's connection, or for its parent.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

final class TransactionCompleteTask implements Runnable {
    private ActiveConnectionsListener listener;
    private ProxyEvent event;

    TransactionCompleteTask(ActiveConnectionsListener listener, ProxyEvent event) {
        this.listener = listener;
        this.event = event;
    }

    public final void run() {
        listener.frame.activeTableModel.transactionComplete(event.getConnection());
    }
}
