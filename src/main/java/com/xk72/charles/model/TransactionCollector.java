package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers the transactions at and below the given nodes, each once, in the order they are
 * visited. The list returned by getTransactions is the collector's own (or the one given to the
 * constructor), so callers may sort or edit it.
 */
public class TransactionCollector extends ModelNodeVisitor {

    private final List<Transaction> transactions;

    private final Set<Transaction> collected = new HashSet<Transaction>();

    private final List<ModelNode> nodes = new ArrayList<ModelNode>();

    public TransactionCollector() {
        this(new ArrayList<Transaction>());
    }

    public TransactionCollector(List<Transaction> transactions) {
        this.transactions = transactions;
    }

    public void collect(ModelNode node) {
        visitRecursively(node);
    }

    public void collect(ModelNode[] nodes) {
        visitAll(nodes);
    }

    /**
     * Collects the nodes and remembers them as the collector's nodes.
     */
    public void addNodes(ModelNode[] nodes) {
        this.nodes.addAll(Arrays.asList(nodes));
        collect(nodes);
    }

    /**
     * Starts over with just these nodes.
     */
    public void setNodes(ModelNode[] nodes) {
        // All three are cleared together, so that a transaction collected before can be collected
        // again.
        this.nodes.clear();
        transactions.clear();
        collected.clear();
        addNodes(nodes);
    }

    public List<ModelNode> getNodes() {
        return nodes;
    }

    /**
     * Adds the transactions the given one was the referer of, and theirs in turn.
     */
    public void addChildren(Transaction transaction) {
        // Iterates over a copy of the referees. A transaction already collected is not followed
        // again, so a cycle of referers ends.
        for (Transaction referee : new ArrayList<Transaction>(transaction.getReferees())) {
            if (add(referee)) {
                addChildren(referee);
            }
        }
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }

    @Override
    protected void visitNode(ModelNode node) {
        if (node instanceof Transaction) {
            add((Transaction) node);
        }
    }

    private boolean add(Transaction transaction) {
        // The set keeps each transaction to one place in the list, however many nodes or referers
        // lead to it.
        if (collected.add(transaction)) {
            transactions.add(transaction);
            return true;
        }
        return false;
    }
}
