/*
 * Waits in the background for a repeat run's thread pool to finish and then closes that run's
 * RepeatContext.
 */
package com.xk72.charles.repeat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

final class RepeatAwaiter implements Runnable {
    private ExecutorService executor;
    private RepeatContext completion;
    private TransactionRepeater repeater;

    RepeatAwaiter(TransactionRepeater repeater, ExecutorService service, RepeatContext context) {
        this.executor = service;
        this.completion = context;
    }

    @Override
    public final void run() {
        try {
            // Blocks until the pool has terminated, the 7-day limit passes, or the thread is
            // interrupted; the context is closed in every case.
            this.executor.awaitTermination(7L, TimeUnit.DAYS);
        } catch (InterruptedException ignored) {
        }

        this.completion.close();
    }
}
