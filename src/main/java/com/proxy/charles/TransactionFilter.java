/*
 * Matches model nodes against a lower-cased search string. A node whose transaction's toString
 * contains the text is accepted directly; any other node, including a transaction that did not
 * match, is passed on to the Navigator's own text match.
 */
package com.proxy.charles;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Transaction;

public class TransactionFilter implements NodeFilter {
	
	private Navigator<ModelNode> navigator;
	private String searchText;

	public TransactionFilter() {
	}
	
	public TransactionFilter(Navigator<ModelNode> navigator, String searchText) {
		super();
		this.navigator = navigator;
		// searchText must not be null, since it is lower-cased once here.
		this.searchText = searchText.toLowerCase();
	}

	@Override
	public boolean accepts(ModelNode node) {
		Transaction t = toTransaction(node);
		if (t == null || !matchesText(t)) {
			if (!this.navigator.matchesText(this.searchText, node)) {
				return false;
			}
		}
		return true;
	}
	
	private boolean matchesText(Transaction transaction) {
		if (transaction == null) {
			return false;
		}
		String url = transaction.toString().toLowerCase();
		return url.indexOf(searchText.toLowerCase()) >= 0;

	}
	
	private static Transaction toTransaction(ModelNode node) {
		if (node instanceof Transaction) {
			return (Transaction) node;
		} else if (node instanceof EditableTransaction) {
			return ((EditableTransaction)node).getSource();
		} else {
			return null;
		}
	}
		
}
