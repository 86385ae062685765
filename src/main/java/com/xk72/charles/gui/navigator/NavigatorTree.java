/*
 * Highlight tree for a navigator that installs its own model listener. Removal events marked as
 * selection-preserving never reach the standard JTree handling, which would otherwise drop the
 * selected and expanded paths under the removed nodes. Structure changes pass through unchanged.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.tree.HighlightTree;
import com.xk72.charles.gui.session.trees.SelectionPreservingTreeModelEvent;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

class NavigatorTree extends HighlightTree
{
    private final AbstractNavigator owner;

    NavigatorTree(AbstractNavigator owner, TreeModel model, boolean highlight)
    {
        super(model, highlight);
        this.owner = owner;
    }

    @Override
    protected TreeModelListener createTreeModelListener()
    {
        // JTree calls this to create the listener it registers on its model, so overriding it
        // swaps in the filtering handler.
        return new SelectionAwareTreeHandler(this);
    }

    static final class SelectionAwareTreeHandler extends JTree.TreeModelHandler
    {
        private NavigatorTree tree;

        SelectionAwareTreeHandler(NavigatorTree tree)
        {
            // The qualified super call binds the inner JTree.TreeModelHandler to this tree
            // instance.
            tree.super();
            this.tree = tree;
        }

        @Override
        public final void treeStructureChanged(TreeModelEvent event)
        {
            super.treeStructureChanged(event);
        }

        // Removals that preserve the selection are not passed on to the tree
        @Override
        public final void treeNodesRemoved(TreeModelEvent event)
        {
            if (!(event instanceof SelectionPreservingTreeModelEvent))
            {
                super.treeNodesRemoved(event);
            }
        }
    }
}
