/*
 * Connects session model events to a StructuredSessionTreeModel shown in a Swing tree. It listens
 * to the session for changes to direct children and to deeper descendants. Each add, change or
 * remove is queued with SwingUtilities.invokeLater as a small task, and that task applies the
 * change to the model later on the event dispatch thread. Comparator changes are queued the same
 * way. Filter changes and path lookups call the model directly on the calling thread.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.TaskRegistry;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.lib.SomewhatSortedArrayList;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Session;

import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class SortableNavigator extends TaskRegistry<com.xk72.charles.model.ModelNode> implements TreeNavigatorModel, ModelListener, ModelDescendantListener
{
	private static Logger logger = Logger.getLogger("com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder");

	/**
	 * Package-visible so the queued tasks can reach the model through owner.model.
	 */
	final StructuredSessionTreeModel model;

	public SortableNavigator(Session session, FocusManager focusManager)
	{
		this.model = new StructuredSessionTreeModel(focusManager, session);

		// Both listeners are registered, and direct-child events are forwarded to the descendant
		// handlers below, so both kinds follow one path.
		session.addModelListener(this);
		session.addModelDescendantListener(this);
	}

	public final Comparator<ModelNode> getComparator(ModelNode modelNode)
	{
		List list;
		// Only a SomewhatSortedArrayList child list carries a comparator; a missing list or a list
		// of another type gives null. A RootFirstComparator is unwrapped, so the caller gets the
		// delegate rather than the wrapper that keeps Other Hosts last.
		if ((list = this.model.getChildList(modelNode, false)) != null && list instanceof SomewhatSortedArrayList)
		{
			Comparator comparator;
			if ((comparator = ((SomewhatSortedArrayList)list).getComparator()) instanceof RootFirstComparator)
			{
				comparator = ((RootFirstComparator)comparator).getComparator();
			}
			return comparator;
		}
		return null;
	}

	public final void sortChildren(ModelNode node, Comparator<ModelNode> comparator)
	{
		// Queued rather than applied at once. Because invokeLater runs tasks in the order they are
		// posted, the sort runs after any add or remove tasks already queued, and it runs on the
		// event thread.
		SwingUtilities.invokeLater(new ComparatorUpdateTask(this, node, comparator));
	}

	public final void setFilter(NodeFilter nodeFilter)
	{
		this.model.setNodeFilter(nodeFilter);
	}

	public final TreeModel getTreeModel()
	{
		return this.model;
	}

	private TreePath getTreePath(ModelNode modelNode)
	{
		return this.model.getTreePath(modelNode);
	}

	/**
	 * Direct-child events reuse the descendant handlers, so adds, changes and removes are queued
	 * the same way at every depth.
	 */
	public final void modelChildAdded(ModelEvent modelEvent)
	{
		modelDescendantAdded(modelEvent);
	}

	public final void modelChanged(ModelEvent modelEvent)
	{
		modelDescendantChanged(modelEvent);
	}

	public final void modelChildRemoved(ModelEvent modelEvent)
	{
		modelDescendantRemoved(modelEvent);
	}

	public final void modelDescendantAdded(ModelEvent modelEvent)
	{
		final ModelNode source = (ModelNode)modelEvent.getSource();
		final ModelNode subject = (ModelNode)modelEvent.getSubject();
		
		// Source and subject are read now, on the thread that raised the event. The tree model
		// sees the new node only once ChildAddedTask runs on the event thread.
		SwingUtilities.invokeLater(
			new ChildAddedTask(this, source, subject));
	}

	public final void modelDescendantChanged(ModelEvent modelEvent)
	{
		// Peripheral changes queue nothing, so the tree node is not refreshed for them.
		if(!modelEvent.isPeripheralChange())
		{
			final ModelNode source = (ModelNode)modelEvent.getSource();
			
			SwingUtilities.invokeLater(
				new ChildChangedTask(this, source));
		}
	}

	public final void modelDescendantRemoved(ModelEvent modelEvent)
	{
		final ModelNode source = (ModelNode)modelEvent.getSource();
		final ModelNode subject = (ModelNode)modelEvent.getSubject();

		SwingUtilities.invokeLater(
			new DescendantRemovedTask(this, source, subject));
	}

	/**
	 * Unlike the mutations, this reads the model directly on the calling thread, so it reflects
	 * only the tasks that have already run.
	 */
	public final TreePath findPath(Object value)
	{
		return this.model.getTreePath((ModelNode)value);
	}
}
