/*
 * Runs on the Swing event thread when a tracked transaction completes and ends it in
 * activeTableModel for the event's connection. ActiveConnectionsListener queues it at most once
 * per started transaction.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.ProxyEvent;

final class TransactionCompletedTask implements Runnable {

    private ProxyEvent event;
    private ActiveConnectionsListener adapter;

    TransactionCompletedTask(ActiveConnectionsListener adapter, ProxyEvent event) {
        this.adapter = adapter;
        this.event = event;
    }

    public final void run() {
        adapter.frame.activeTableModel.transactionComplete(event.getConnection());
    }
}
