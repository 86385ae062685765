/*
 * Replays a list of captured transactions concurrently, one task per transaction, on a pool of at
 * most four threads sharing one RepeatContext. A background RepeatAwaiter closes that context once
 * the pool has terminated. executeTransaction picks the HTTP/2 path or the two-argument execute
 * path from the request header type, and subclasses reuse it.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.proxy.http2.Http2Fields;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransactionRepeater extends AbstractRepeater {
    private static int threadLimit = 4;
    protected final List<Transaction> transactions;

    public TransactionRepeater(List<Transaction> list) {
        this.transactions = list;
    }

    public TransactionRepeater(Transaction transaction) {
        this(Collections.singletonList(transaction));
    }

    public TransactionRepeater(ModelNode[] nodes) {
        TransactionCollector collector;
        (collector = new TransactionCollector()).collect(nodes);
        List<Transaction> list;
        Collections.sort(list = collector.getTransactions(), new TransactionSummaryComparator());
        this.transactions = list;
    }

    public final int transactionCount() {
        return this.transactions.size();
    }

    public void execute() {
        if (!this.transactions.isEmpty()) {
            // Pool size is the transaction count capped at 4: 2 transactions get 2 threads, 10
            // transactions get 4.
            ExecutorService service = Executors.newFixedThreadPool(Math.min(4, this.transactions.size()));

            try {
                // The shared context is built with true only when exactly one transaction is
                // replayed.
                RepeatContext context = new RepeatContext(this.transactions.size() == 1);

                for (Transaction transaction : this.transactions) {
                    service.execute(new RepeatTask(this, transaction, context));
                }

                // The awaiter is submitted before shutdown, but awaitTermination only returns once
                // the pool has been shut down and all tasks are done.
                BackgroundExecutor.submit(new RepeatAwaiter(this, service, context));
            } finally {
                // Shutdown stops new submissions and lets queued tasks drain, which allows the
                // awaiter's wait to end.
                service.shutdown();
            }

        }
    }

    private void dispatch(ExecutorService service, Transaction transaction, RepeatContext context) {
        service.execute(new RepeatTask(this, transaction, context));
    }

    protected final ProxyEvent executeTransaction(Transaction transaction, RepeatContext context) throws ProxyException, IOException {
        // Requests whose header is Http2Fields go to executeSingle; all others use the
        // two-argument execute.
        return transaction.getRequestHeader() instanceof Http2Fields ? this.executeSingle(transaction, context) : this.execute(transaction, context);
    }
}
