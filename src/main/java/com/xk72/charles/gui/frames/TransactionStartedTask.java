/*
 * Runs on the Swing event thread after ActiveConnectionsListener has marked a transaction as
 * tracked, and tells activeTableModel that the event's connection started a transaction.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

final class TransactionStartedTask implements Runnable {

    private ProxyEvent event;
    private ActiveConnectionsListener adapter;

    TransactionStartedTask(ActiveConnectionsListener adapter, ProxyEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    public final void run() {
        adapter.frame.activeTableModel.transactionStarted(event.getConnection());
    }
}
