/*
 * Runs one thread's share of a throttled repeat: the whole transaction list is replayed the given
 * number of times, with random pauses between rounds and between transactions. Delay bounds and
 * the transaction list are read from the owning ThrottledRepeater, and each worker owns its own
 * RepeatContext, closed when it finishes.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyException;

import java.io.IOException;

final class RepeatWorker implements Runnable {
    private int iterations;
    private ThrottledRepeater repeater;

    RepeatWorker(ThrottledRepeater repeater, int iterations) {
        this.repeater = repeater;
        this.iterations = iterations;
    }

    @Override
    public final void run() {
        // One context per worker, created with false, and closed in the finally block even if a
        // replay throws an unchecked exception.
        RepeatContext context = new RepeatContext(false);
        try {
            RandomInterval iterationDelays = new RandomInterval(this.repeater.iterationDelayMin, this.repeater.iterationDelayMax);
            RandomInterval transactionDelays = new RandomInterval(this.repeater.transactionDelayMin, this.repeater.transactionDelayMax);
            for (int iteration = 0; iteration < this.iterations; iteration++) {
                int delay;
                // No pause before the first round; later rounds sleep only when the drawn delay is
                // positive, and an interrupt just cuts the sleep short.
                if (iteration > 0 && (delay = iterationDelays.next()) > 0) {
                    try {
                        Thread.sleep((long) delay);
                    } catch (InterruptedException ignored) {
                    }
                }

                // Used as a flag so the first transaction of each round runs without a pause; for
                // 3 transactions there are 2 pauses per round.
                int first = 1;
                for (Transaction transaction : this.repeater.transactions) {
                    if (first != 0) {
                        first = 0;
                    } else {
                        int transactionDelay;
                        if ((transactionDelay = transactionDelays.next()) > 0) {
                            try {
                                Thread.sleep((long) transactionDelay);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }

                    // A failing transaction is dropped so the rest of the round and the remaining
                    // rounds still run.
                    try {
                        this.repeater.executeTransaction(transaction, context);
                    } catch (IOException | ProxyException ignored) {
                    }
                }
            }

        } finally {
            context.close();
        }
    }
}
