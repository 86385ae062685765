package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

final class ChildChangedTask implements Runnable
{
	private ModelNode node;

	private SSLManager owner;

	ChildChangedTask(SSLManager owner, ModelNode modelNode)
	{
		this.owner = owner;
		this.node = modelNode;
	}

	/**
	 * Posted by SSLManager.modelDescendantChanged, so this runs on the event thread.
	 */
	public final void run()
	{
		this.owner.model.nodeChanged(this.node);
	}
}
