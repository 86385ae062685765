/*
 * Tree expansion listener that, whenever a node expands, also expands its child when it has
 * exactly one, and does nothing on collapse. Because expandPath fires this listener again on the
 * same tree, a chain of single children opens in one step.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class TreeExpansionHandler implements TreeExpansionListener
{
	@Override
	public final void treeExpanded(TreeExpansionEvent event)
	{
		TreePath currentPath = event.getPath();
		Object node = currentPath.getLastPathComponent();
		JTree tree = (JTree) event.getSource();
		TreeModel model = tree.getModel();

		// Automatically expand a node's only child
		if (model.getChildCount(node) == 1)
		{						
			Object child = model.getChild(node, 0);
			tree.expandPath(currentPath.pathByAddingChild(child));
		}
	}
	
	@Override
	public final void treeCollapsed(TreeExpansionEvent event)
	{

	}
}
