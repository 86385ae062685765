package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.tree.HighlightTree;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * Tree whose model events go through SelectionAwareTreeHandler, so some removals leave the
 * selection alone.
 */
class NavigatorJTree$1 extends HighlightTree
{
    private final AbstractNavigator owner;

    NavigatorJTree$1(AbstractNavigator owner, TreeModel model, boolean highlight)
    {
        super(model, highlight);
        this.owner = owner;
    }

    @Override
    protected TreeModelListener createTreeModelListener()
    {
        return new SelectionAwareTreeHandler(this);
    }

}
