/*
 * Wraps a delegate comparator so that one fixed node stays at the end of a sorted list.
 * StructuredSessionTreeModel.createSortedList wraps its comparators this way with the Other Hosts
 * node as root. SortableNavigator.getComparator unwraps it through getComparator, so callers get
 * back only the delegate.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

/**
 * The given root node always sorts last and paths sort before transactions; otherwise the delegate decides.
 */
public final class RootFirstComparator implements Comparator
{
	private final ModelNode root;
	private final Comparator<ModelNode> delegate;

	public RootFirstComparator(ModelNode root, Comparator<ModelNode> delegate)
	{
		this.root = root;
		this.delegate = delegate;
	}

	public final Comparator<ModelNode> getComparator()
	{
		return delegate;
	}

	public int compare(Object o1, Object o2)
	{
		ModelNode modelNode1 = (ModelNode)o1;
		ModelNode modelNode2 = (ModelNode)o2;

		// The identity check comes first, so the root compared with itself gives 0 rather than +1.
		if (modelNode1 == modelNode2)
		{
			return 0;
		}
		else if (modelNode1 == root)
		{
			// Example: comparing the root with any host gives +1, so the root moves after that
			// host.
			return +1;
		}
		else if (modelNode2 == root)
		{
			return -1;
		}
		else if (modelNode1 instanceof Path && modelNode2 instanceof Transaction)
		{
			return -1;
		}
		else if (modelNode1 instanceof Transaction && modelNode2 instanceof Path)
		{
			return +1;
		}
		else
		{
			// Two paths, two transactions, or any other mix of node types reach the delegate.
			return delegate.compare(modelNode1, modelNode2);
		}
	}
}
