/*
 * Adds a node to a parent's child list and tells every registered tree model listener about the
 * insert. It is the insert counterpart of RemovedNodeNotifier, and both build their event through
 * SessionTreeModel.createEvent.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class NodeInsertedNotifier implements NodeMutationHandler
{
	private SessionTreeModel model;

	NodeInsertedNotifier(SessionTreeModel model)
	{
		this.model = model;
	}

	@Override
	public final void handle(TreePath treePath, List<ModelNode> list, ModelNode modelNode)
	{
		// A node already in the list is skipped, so a duplicate add changes nothing and fires no
		// event.
		if (!list.contains(modelNode))
		{
			list.add(modelNode);

			// The event is built after the add, so createEvent gets a list that already holds the
			// node.
			TreeModelEvent event = this.model.createEvent(treePath, list, modelNode);
			for (final Iterator iterator = ((SessionTreeModel)this.model).listeners.iterator(); iterator.hasNext();)
			{
				final TreeModelListener treeModelListener = (TreeModelListener)iterator.next();
				(treeModelListener).treeNodesInserted(event);
			}
		}
	}
}
