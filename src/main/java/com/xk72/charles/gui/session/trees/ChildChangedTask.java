package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

final class ChildChangedTask implements Runnable
{
	private ModelNode node;

	private SortableNavigator owner;

	ChildChangedTask(SortableNavigator owner, ModelNode modelNode)
	{
		this.owner = owner;
		this.node = modelNode;
	}

	/**
	 * Posted by SortableNavigator.modelDescendantChanged, so this runs on the event thread.
	 */
	public final void run()
	{
		this.owner.model.nodeChanged(this.node);
	}
}
