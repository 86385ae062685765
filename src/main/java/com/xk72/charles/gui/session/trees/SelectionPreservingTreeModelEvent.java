package com.xk72.charles.gui.session.trees;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * A removal that is only half of a move (the node is added again straight after, for example to
 * re-sort it), so views keep the node selected.
 */
public class SelectionPreservingTreeModelEvent extends TreeModelEvent
{
	/**
	 * Takes the same arguments as TreeModelEvent. Only the type marks the removal as half of a
	 * move.
	 */
	public SelectionPreservingTreeModelEvent(Object source, TreePath path, int[] childIndices, Object[] children)
	{
		super(source, path, childIndices, children);
	}
}
