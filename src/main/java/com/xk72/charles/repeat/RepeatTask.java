/*
 * Runnable that repeats one transaction through TransactionRepeater.executeTransaction with a
 * shared RepeatContext.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyException;

import java.io.IOException;

final class RepeatTask implements Runnable {

    private Transaction transaction;
    private RepeatContext context;
    private TransactionRepeater repeater;

    RepeatTask(TransactionRepeater repeater, Transaction transaction, RepeatContext context) {
        this.repeater = repeater;
        this.transaction = transaction;
        this.context = context;
    }

    @Override
    public final void run() {
        // IOException and ProxyException end the task without being rethrown, so the thread
        // running it continues.
        try {
            repeater.executeTransaction(transaction, context);
        } catch (IOException e) {
        } catch (ProxyException e) {
        }
    }
}
