package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.model.Transaction;

/**
 * An extension to viewers that marks them as supporting transaction awareness.
 */
public interface TransactionAwareViewer extends TransactionViewer {

	/**
	 * A TransactionViewerDecorator forwards this only when its wrapped viewer implements this
	 * interface.
	 */
	void reloadTransaction(Transaction transaction);

	void setTransaction(Transaction transaction);
}
