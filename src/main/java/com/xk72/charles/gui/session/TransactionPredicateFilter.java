/*
 * Accepts a node only if it is a transaction, or an editable transaction whose source is one, and
 * the FocusManager reports that transaction as focused. Any other node type is rejected outright.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

public final class TransactionPredicateFilter implements NodeFilter {

  private com.xk72.charles.gui.session.FocusManager p;

  public TransactionPredicateFilter(com.xk72.charles.gui.session.FocusManager p) {
    this.p = p;
  }

  public final boolean accepts(ModelNode node) {
    if (node instanceof Transaction)
      return acceptsTransaction((Transaction) node);
    else if (node instanceof EditableTransaction)
      return acceptsTransaction(((EditableTransaction)node).getSource());
    return false;
  }

  private boolean acceptsTransaction(final Transaction node) {
    return this.p.isFocused(node);
  }

}
