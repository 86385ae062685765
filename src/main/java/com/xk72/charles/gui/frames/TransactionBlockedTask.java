/*
 * Runs on the Swing event thread for a blocked transaction and ends it in activeTableModel through
 * transactionComplete, the same call used for completed transactions.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

final class TransactionBlockedTask implements Runnable {

    private ProxyEvent event;
    private ActiveConnectionsListener adapter;

    TransactionBlockedTask(ActiveConnectionsListener adapter, ProxyEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    public final void run() {
        this.adapter.frame.activeTableModel.transactionComplete(this.event.getConnection());
    }
}
