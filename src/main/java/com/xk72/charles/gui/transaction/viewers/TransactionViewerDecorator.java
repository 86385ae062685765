/*
 * Wraps another TransactionViewer and forwards its calls to it, except getIndex, which returns the
 * index fixed when the wrapper was built. The two TransactionAwareViewer methods are passed on
 * only when the wrapped viewer also implements that interface; otherwise they do nothing. This
 * lets the wrapper always be treated as transaction-aware. The only constructor is private, so
 * instances can be made only from within this class.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JComponent;

/**
 * Decorates a TransactionViewer, delegating to it and reporting the index it was created with.
 */
public final class TransactionViewerDecorator implements TransactionAwareViewer, TransactionViewer {

	private final TransactionViewer delegate;
	/**
	 * Set once at construction, this index takes the place of the delegate's own index.
	 */
	private final int index;

	private TransactionViewerDecorator(TransactionViewer delegate, int index) {
		this.delegate = delegate;
		this.index = index;
	}

	@Override
	public final TransactionViewer.ViewerContentType getContentType() {
		return delegate.getContentType();
	}

	@Override
	public final void addMouseListener2(MouseListener mouseListener) {
		delegate.addMouseListener2(mouseListener);
	}

	@Override
	public final TransactionViewerPopupMenu getPopupMenu(Transaction transaction) {
		return delegate.getPopupMenu(transaction);
	}

	@Override
	public final boolean hasFlags(Transaction transaction, int mask) {
		return delegate.hasFlags(transaction, mask);
	}

	@Override
	public final Integer findHitOffset(ModelNodeHit hit) {
		return delegate.findHitOffset(hit);
	}

	@Override
	public final void refresh() {
		delegate.refresh();
	}

	@Override
	public final JComponent getComponent() {
		return delegate.getComponent();
	}

	@Override
	public final int getIndex() {
		// delegate.getIndex() is never consulted, so the wrapped viewer's own index stays hidden.
		return index;
	}

	@Override
	public final String getTitle() {
		return delegate.getTitle();
	}

	@Override
	public final int getSelectedIndex() {
		return delegate.getSelectedIndex();
	}

	@Override
	public final void selectRow(Transaction transaction, int row) {
		delegate.selectRow(transaction, row);
	}

	@Override
	public final void selectHit(ModelNodeHit hit) {
		delegate.selectHit(hit);
	}

	@Override
	public final void setTransaction(Transaction transaction) {
		// A delegate that is not transaction-aware never receives the transaction, and no error is
		// raised.
		if (delegate instanceof TransactionAwareViewer) {
			TransactionAwareViewer viewer = (TransactionAwareViewer) delegate;
			viewer.setTransaction(transaction);
		}
	}

	@Override
	public final void reloadTransaction(Transaction transaction) {
		// Like setTransaction, this is dropped silently for a delegate that is not
		// transaction-aware.
		if (delegate instanceof TransactionAwareViewer) {
			TransactionAwareViewer viewer = (TransactionAwareViewer) delegate;
			viewer.reloadTransaction(transaction);
		}
	}

	@Override
	public final boolean applyFilter(boolean applyChanges) {
		return delegate.applyFilter(applyChanges);
	}
}
