package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

import java.util.List;

/**
 * Keeps paths at the start of the list; new nodes are inserted after the last path.
 */
class PathInsertionList extends PathOrganisingList
{
	final SessionTreeModel owner;

	PathInsertionList(SessionTreeModel model, List list)
	{
		super(list);
		owner = model;
	}

	public int insertPoint(ModelNode o)
	{
		int min = 0;
		int max = super.size();
		// Binary search for the first entry that is not a Path, which assumes all Paths come
		// first. For example, [Path, Path, Transaction] gives 2.
		while (min < max)
		{
			int mid = min + (max - min) / 2;

			if (super.get(mid) instanceof Path)
			{
				min = mid + 1;
			}
			else
			{
				max = mid;
			}
		}
		return min;
	}
}
