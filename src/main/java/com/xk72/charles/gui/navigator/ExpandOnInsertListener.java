/*
 * Tree model listener that, when children are inserted, fires a tree-expanded event for each
 * inserted child whose path the navigator's tree already reports as expanded. Changes, removals
 * and structure changes are ignored.
 */
package com.xk72.charles.gui.navigator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class ExpandOnInsertListener implements TreeModelListener
{
    private AbstractNavigator navigator;

    ExpandOnInsertListener(AbstractNavigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public final void treeNodesChanged(TreeModelEvent event)
    {
    }

    @Override
    public final void treeNodesInserted(TreeModelEvent event)
    {
        // The event's path is the parent's path, so each child's path is built by appending the
        // child to it.
        TreePath parentPath = new TreePath(event.getPath());

        for (Object child : event.getChildren())
        {
            TreePath path = parentPath.pathByAddingChild(child);
            // Only paths the tree already holds as expanded are announced again, so expansion
            // listeners learn of inserted nodes that arrive expanded.
            if (navigator.tree.isExpanded(path))
            {
                navigator.tree.fireTreeExpanded(path);
            }
        }
    }

    @Override
    public final void treeNodesRemoved(TreeModelEvent event)
    {
    }

    @Override
    public final void treeStructureChanged(TreeModelEvent event)
    {
    }
}
