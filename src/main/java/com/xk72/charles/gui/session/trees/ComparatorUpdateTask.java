package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

/**
 * Applies a new comparator on the event dispatch thread. SortableNavigator.sortChildren posts it.
 */
final class ComparatorUpdateTask implements Runnable
{
	private ModelNode node;

	private Comparator comparator;

	private SortableNavigator owner;

	ComparatorUpdateTask(SortableNavigator owner, ModelNode modelNode, Comparator comparator)
	{
		this.owner = owner;
		this.node = modelNode;
		this.comparator = comparator;
	}

	@Override
	public final void run()
	{
		this.owner.model.setComparator(this.node, this.comparator);
	}
}
