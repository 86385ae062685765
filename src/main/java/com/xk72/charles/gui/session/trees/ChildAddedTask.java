package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

final class ChildAddedTask implements Runnable
{
	private ModelNode parent;

	private ModelNode child;

	private SortableNavigator owner;

	ChildAddedTask(SortableNavigator owner, ModelNode parent, ModelNode child)
	{
		this.owner = owner;
		this.parent = parent;
		this.child = child;
	}

	/**
	 * Posted by SortableNavigator.modelDescendantAdded, so the insert happens on the event dispatch
	 * thread.
	 */
	@Override
	public final void run()
	{
		this.owner.model.addChild(this.parent, this.child);
	}
}
