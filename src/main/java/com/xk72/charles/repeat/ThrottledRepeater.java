/*
 * Replays a set of transactions many times across a fixed number of worker threads, with optional
 * random pauses between transactions and between rounds. execute splits the repeat count among
 * RepeatWorker tasks, which read the delay fields and transaction list from this object and call
 * executeTransaction; when a session is set, each request event gets a recorder for that session.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.SessionRecorder;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.ProxyEvent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThrottledRepeater extends TransactionRepeater {
    /**
     * Total rounds across all workers; the default is one round on one thread.
     */
    private int repeatCount = 1;
    private int threadCount = 1;
    /**
     * Package-visible so RepeatWorker can read the delay bounds directly.
     */
    int transactionDelayMin = 0;
    int transactionDelayMax = 0;
    int iterationDelayMin = 0;
    int iterationDelayMax = 0;
    private Session session;

    private ThrottledRepeater(List<Transaction> list) {
        super(list);
    }

    private ThrottledRepeater(Transaction transaction) {
        super(transaction);
    }

    public ThrottledRepeater(ModelNode[] nodes) {
        super(nodes);
    }

    public final void setSession(Session session) {
        this.session = session;
    }

    /**
     * Executes the throttled repeat logic.
     */
    @Override
    public final void execute() {
        // An empty transaction list starts no threads.
        if (!this.transactions.isEmpty()) {
            ExecutorService service = Executors.newFixedThreadPool(this.threadCount);

            try {
                // threadCount must be at least 1; zero makes this division throw
                // ArithmeticException. With repeatCount 10 and threadCount 3, base is 3 and
                // remainder 1, giving workers 4, 3 and 3 rounds.
                int baseCount = this.repeatCount / this.threadCount;
                int remainder = this.repeatCount % this.threadCount;

                for (int index = 0; index < this.threadCount; ++index) {
                    int count;
                    // Workers with zero rounds are not submitted: repeatCount 2 on 5 threads
                    // submits only two workers of one round each.
                    if ((count = baseCount + (index < remainder ? 1 : 0)) > 0) {
                        service.execute(new RepeatWorker(this, count));
                    }
                }
            } finally {
                // Shutdown lets submitted workers finish but accepts no more; execute returns
                // without waiting for them.
                service.shutdown();
            }

        }
    }

    @Override
    protected final void beforeRequest(Transaction transaction, EventSource source, ProxyEvent event) {
        super.beforeRequest(transaction, source, event);
        // Without a session, events are left as the base class prepared them.
        if (this.session != null) {
            event.setAttribute("com.xk72.charles.ProxyManager.RECORDING_LISTENER", new SessionRecorder(this.session));
        }

    }

    private int getThreadCount() {
        return this.threadCount;
    }

    public final void setThreadCount(int count) {
        this.threadCount = count;
    }

    private int getRepeatCount() {
        return this.repeatCount;
    }

    public final void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    private int getIterationDelayMin() {
        return this.iterationDelayMin;
    }

    public final void setIterationDelayMin(int delay) {
        this.iterationDelayMin = delay;
    }

    private int getIterationDelayMax() {
        return this.iterationDelayMax;
    }

    public final void setIterationDelayMax(int delay) {
        this.iterationDelayMax = delay;
    }

    private int getTransactionDelayMin() {
        return this.transactionDelayMin;
    }

    public final void setTransactionDelayMin(int delay) {
        this.transactionDelayMin = delay;
    }

    private int getTransactionDelayMax() {
        return this.transactionDelayMax;
    }

    public final void setTransactionDelayMax(int delay) {
        this.transactionDelayMax = delay;
    }
}
