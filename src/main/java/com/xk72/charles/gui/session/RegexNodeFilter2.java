/*
 * Accepts a node when a case-insensitive regex is found anywhere in its transaction's text, or
 * otherwise when the navigator's matchesPattern accepts it. Paths and other non-transaction nodes
 * are judged by the navigator alone.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

import java.util.regex.Pattern;

/**
 * A NodeFilter that matches a case-insensitive regular expression against a node's transaction text, or
 * through the given navigator.
 */
public final class RegexNodeFilter2 implements NodeFilter {

  private final Navigator<ModelNode> navigator;

  private final Pattern pattern;

  public RegexNodeFilter2(final Navigator<ModelNode> navigator, final String pattern) {
    this.navigator = navigator;
    // Compiled once per filter; a malformed expression throws PatternSyntaxException here rather
    // than later during filtering.
    this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
  }

  public final boolean accepts(final ModelNode node) {
    final Transaction node1 = toTransaction(node);
    // The navigator is asked only after the transaction text fails to match.
    boolean result = this.matchesTransaction(node1) || this.navigator.matchesPattern(pattern, node);
    return result;
  }

  private static Transaction toTransaction(final ModelNode node) {
    Transaction node1 = null;
    if (node instanceof Transaction)
      node1 = (Transaction) node;
    else if (node instanceof EditableTransaction)
      node1 = ((EditableTransaction)node).getSource();
    return node1;
  }

  private boolean matchesTransaction(final Transaction node1) {
    if (node1 == null) return false;
    // find looks for a match anywhere in the text, so "get" accepts "GET /index" without anchors.
    return pattern.matcher(node1.toString()).find();
  }

}
