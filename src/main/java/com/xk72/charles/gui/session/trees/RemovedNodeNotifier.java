/*
 * Takes a node out of a child list and tells every registered tree model listener about the
 * removal. It is the removal counterpart of NodeInsertedNotifier.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class RemovedNodeNotifier implements NodeMutationHandler
{
	private SessionTreeModel model;

	RemovedNodeNotifier(SessionTreeModel model)
	{
		this.model = model;
	}

	@Override
	public final void handle(TreePath path, List<ModelNode> list, ModelNode node)
	{
		TreeModelEvent event;
		// The event is built while the node is still in the list; when createEvent returns null,
		// the list is left unchanged and no listener is called.
		if ((event = model.createEvent(path, list, node)) != null)
		{
			list.remove(node);
			
			for (final Iterator iterator = ((SessionTreeModel)this.model).listeners.iterator(); iterator.hasNext();)
			{
				final TreeModelListener treeModelListener = (TreeModelListener)iterator.next();
				(treeModelListener).treeNodesRemoved(event);
			}
		}
	}
}
