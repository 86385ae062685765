/*
 * Accepts a model node when a case-insensitive regular expression is found in the text of its
 * transaction, or when the navigator reports its own match for the node. A plain transaction is
 * tested directly and an editable one through its source transaction. Any other node relies on the
 * navigator alone.
 */
package com.xk72.charles.export;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

import java.util.regex.Pattern;

public class RegexTransactionFilter implements NodeFilter {
	private Navigator<ModelNode> tree;
	private Pattern pattern;

	@SuppressWarnings("unused")
	public RegexTransactionFilter() {
	}

	public RegexTransactionFilter(Navigator<ModelNode> tree, String filterString) {
		this.tree = tree;
		// An invalid expression throws PatternSyntaxException here, when the filter is built
		// rather than when it is applied.
		pattern = Pattern.compile(filterString, Pattern.CASE_INSENSITIVE);
	}

	@Override
	public boolean accepts(ModelNode node) {
		final Transaction transaction = (node instanceof Transaction) ? (Transaction) node:
				(node instanceof EditableTransaction) ? ((EditableTransaction) node).getSource() : null;

		// find allows a partial match, so "post" accepts any transaction whose text contains POST.
		// The navigator is asked only when that test fails.
		return (transaction != null && pattern.matcher(transaction.toString()).find()) || tree.matchesPattern(pattern, node);
	}

	private static Transaction sourceOf(ModelNode node) {
		return (node instanceof Transaction) ? (Transaction) node:
				(node instanceof EditableTransaction) ? ((EditableTransaction) node).getSource() : null;
	}

	private boolean matches(Transaction transaction) {
		if(transaction == null) return false;
		return pattern.matcher(transaction.toString()).find();
	}
}
