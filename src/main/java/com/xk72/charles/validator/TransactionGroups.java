package com.xk72.charles.validator;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeVisitor;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the transactions under the given nodes by the type of their response: markup (HTML,
 * XHTML), feeds (RSS, Atom, RDF) and CSS. Responses of any other type, and transactions without
 * a response body, are left out.
 */
public class TransactionGroups extends ModelNodeVisitor {
    private final List<Transaction> markupTransactions = new ArrayList<>();
    private final List<Transaction> feedTransactions = new ArrayList<>();
    private final List<Transaction> cssTransactions = new ArrayList<>();

    public void collect(ModelNode[] nodes) {
        visitAll(nodes);
    }

    @Override
    protected void visitNode(ModelNode node) {
        if (!(node instanceof Transaction)) {
            return;
        }
        Transaction transaction = (Transaction) node;
        if (!transaction.hasResponseBody()) {
            return;
        }
        String mimeType = ContentTypeUtils.getMimeType(transaction.getResponseHeader());
        if (mimeType == null) {
            return;
        }
        if (mimeType.equals("text/html") || mimeType.equals("application/xhtml+xml")) {
            markupTransactions.add(transaction);
        } else if (mimeType.equals("application/rss+xml") || mimeType.equals("application/atom+xml") || mimeType.equals("application/rdf+xml")) {
            feedTransactions.add(transaction);
        } else if (mimeType.equals("text/css")) {
            cssTransactions.add(transaction);
        }
    }

    public List<Transaction> getMarkupTransactions() {
        return markupTransactions;
    }

    public List<Transaction> getFeedTransactions() {
        return feedTransactions;
    }

    public List<Transaction> getCssTransactions() {
        return cssTransactions;
    }
}
