package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A child list whose add puts each new node at insertPoint instead of at the end; subclasses
 * decide where, for example to keep paths ahead of transactions.
 */
class PathOrganisingList extends ArrayList<ModelNode>
{
	PathOrganisingList()
	{
	}

	PathOrganisingList(List<ModelNode> list)
	{
		super(list);
	}

	/**
	 * The index at which add inserts the node: the end of the list unless overridden.
	 */
	public int insertPoint(ModelNode o)
	{
		return size();
	}

	public boolean add(ModelNode o)
	{
		// Inserts rather than appends. insertPoint must return 0 to size(), or ArrayList throws
		// IndexOutOfBoundsException.
		super.add(insertPoint(o), o);
		return true;
	}

	public boolean addAll(Collection<? extends ModelNode> c)
	{
		for (ModelNode o : c)
		{
			// Each node goes through add, so each gets its own insert point.
			add(o);
		}
		// Every add inserts, so the list changed exactly when c was not empty.
		return !c.isEmpty();
	}
}
