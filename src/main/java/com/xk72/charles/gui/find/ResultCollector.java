package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeVisitor;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks the nodes to search and hands their transactions, in batches, to the search executor.
 * Each batch reports its hits to the callback; at most two batches search at a time.
 */
final class ResultCollector extends ModelNodeVisitor {

    /**
     * Transactions per batch; each batch is one task on the search executor. Example: 45 matching
     * transactions give batches of 20, 20 and 5.
     */
    private static final int BATCH_SIZE = 20;

    private final String path;
    private final Pattern pattern;
    private final int where;
    private final SearchCallback callback;

    /**
     * Swapped for a fresh list on each submit, so a list handed to a task is never changed again
     * here.
     */
    private List<Transaction> batch = new ArrayList<Transaction>(BATCH_SIZE);

    /**
     * @param path only transactions whose URL starts with this are searched; null for all
     * @param where bit set of the parts to search, as in FindOptions.getWhere()
     */
    ResultCollector(String path, Pattern pattern, int where, SearchCallback callback) {
        this.path = path;
        this.pattern = pattern;
        this.where = where;
        this.callback = callback;
    }

    /**
     * Registers a batch with the callback for every group of transactions at or below the node.
     */
    void collect(ModelNode node) {
        // The final, partial batch is submitted here; an empty one is skipped.
        visitRecursively(node);
        submitBatch();
    }

    @Override
    protected void visitNode(ModelNode node) {
        if (node instanceof Transaction && isInPath((Transaction) node)) {
            batch.add((Transaction) node);
            if (batch.size() >= BATCH_SIZE) {
                submitBatch();
            }
        }
    }

    /**
     * The path may be given with or without the protocol, e.g. "https://example.com/api" or
     * "example.com/api".
     */
    private boolean isInPath(Transaction transaction) {
        if (path == null) {
            return true;
        }
        // Compared against the transaction's string form.
        String url = transaction.toString();
        if (url.startsWith(path)) {
            return true;
        }
        int i = url.indexOf("://");
        return i >= 0 && url.startsWith(path, i + 3);
    }

    private void submitBatch() {
        if (batch.isEmpty()) {
            return;
        }
        // The task owns the filled list from here on; new transactions go to the fresh one.
        final List<Transaction> transactions = batch;
        batch = new ArrayList<Transaction>(BATCH_SIZE);

        // Registered before the task is queued, so the callback counts this batch before its
        // results can arrive.
        callback.addBatch();
        SearchJob.executor.execute(new Runnable() {
            public void run() {
                List<ModelNodeHit> hits = new ArrayList<ModelNodeHit>();
                // The semaphore limits how many batches search at once; the wait happens on the
                // executor thread.
                SearchJob.permits.acquireUninterruptibly();
                try {
                    // A search that has already finished (for example at the result limit) skips
                    // the work of its remaining batches.
                    if (!callback.isFinished()) {
                        for (Transaction transaction : transactions) {
                            search(transaction, hits);
                        }
                    }
                } finally {
                    SearchJob.permits.release();
                    // Reported in finally, even when empty, skipped or failed, so every addBatch
                    // is matched by one addResults.
                    callback.addResults(hits);
                }
            }
        });
    }

    private void search(Transaction transaction, List<ModelNodeHit> hits) {
        // Where bits: 16 URL, 1 request header, 2 request body, 4 response header, 8 response
        // body. Each part is matched on its own.
        if ((where & 16) != 0) {
            match(transaction, 16, transaction.toString(), hits);
        }
        if ((where & 1) != 0) {
            match(transaction, 1, headerText(transaction.getRequestHeader()), hits);
        }
        if ((where & 2) != 0) {
            match(transaction, 2, transaction.getDecodedRequestBodyAsString(), hits);
        }
        if ((where & 4) != 0) {
            match(transaction, 4, headerText(transaction.getResponseHeader()), hits);
        }
        if ((where & 8) != 0) {
            match(transaction, 8, transaction.getDecodedResponseBodyAsString(), hits);
        }
    }

    /**
     * The header fields as "Name: Value" lines ending in CRLF, the text the header viewer maps hit
     * offsets onto.
     */
    private static String headerText(Fields fields) {
        if (fields == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.getFieldCount(); i++) {
            sb.append(fields.getFieldName(i)).append(": ").append(fields.getFieldValue(i)).append("\r\n");
        }
        return sb.toString();
    }

    private void match(ModelNode node, int where, String text, List<ModelNodeHit> hits) {
        // A missing header or body gives no hits.
        if (text == null) {
            return;
        }
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // Each hit keeps its part, its start and end offsets and the searched text.
            hits.add(new ModelNodeHit(node, where, matcher.start(), matcher.end(), text));
        }
    }
}
