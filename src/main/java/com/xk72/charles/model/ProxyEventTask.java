/*
 * Timer task that, when run, passes its stored proxy event to beginTransaction on the listener it
 * was created with.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEvent;

import java.util.TimerTask;

final class ProxyEventTask extends TimerTask {

    private ProxyEvent event;

    private AbstractTransactionListener callbacks;

    ProxyEventTask(AbstractTransactionListener callbacks, ProxyEvent event) {
        this.callbacks = callbacks;
        this.event = event;
    }

    @Override
    public final void run() {
        callbacks.beginTransaction(event);
    }
}
