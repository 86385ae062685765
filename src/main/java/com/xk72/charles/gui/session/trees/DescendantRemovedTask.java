package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

final class DescendantRemovedTask implements Runnable
{
	private ModelNode parent;

	private ModelNode child;

	private SortableNavigator owner;

	DescendantRemovedTask(SortableNavigator owner, ModelNode parent, ModelNode child)
	{
		this.owner = owner;
		this.parent = parent;
		this.child = child;
	}

	/**
	 * SortableNavigator posts this with invokeLater, so the removal reaches the tree model on the event
	 * dispatch thread.
	 */
	@Override
	public final void run()
	{
		this.owner.model.removeChild(this.parent, this.child);
	}
}
