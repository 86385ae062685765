/*
 * Tests the lower-cased needle against the text of a node's transaction first, and asks the
 * navigator's matchesText only when that fails.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

/**
 * Filters nodes by whether their transaction's toString output contains some string, ignoring case, or
 * whether the given navigator matches the string.
 */
public final class TextNodeFilter implements NodeFilter {

  private final String needle;

  private final Navigator<ModelNode> navigator;

  public TextNodeFilter(final Navigator<ModelNode> navigator, final String needle) {
    this.navigator = navigator;
    // Lower-cased once here, so "GET" is stored as "get" and matches a transaction whose text
    // holds "Get /". The navigator also receives this lower-cased form.
    this.needle = needle.toLowerCase();
  }

  public final boolean accepts(ModelNode node) {
    final Transaction transaction = toTransaction(node);
    boolean result = this.matchesTransaction(transaction) || this.navigator.matchesText(needle, node);
    return result;
  }

  private static Transaction toTransaction(ModelNode node) {
    Transaction transaction = null;
    // An editable transaction is judged by its source transaction. A null source, like any
    // non-transaction node, counts as no text match and leaves the decision to the navigator.
    if (node instanceof Transaction)
      transaction = (Transaction) node;
    else if (node instanceof EditableTransaction)
      transaction = ((EditableTransaction)node).getSource();
    return transaction;
  }

  private boolean matchesTransaction(final Transaction transaction) {
    if (transaction == null)
      return false;
    int result = transaction.toString().toLowerCase().indexOf(needle.toLowerCase());
    return result >= 0;
  }

}
