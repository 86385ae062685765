/*
 * Re-sorts one parent's children in a sortable navigator when a sort order item is toggled.
 * Selecting applies the order's Comparator through sortChildren.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.session.trees.SortableNavigator;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Sorts the children of the parent by the chosen order; unchecking the current order goes back to
 * the unsorted one.
 */
final class SortItemListener implements ItemListener {

    private AbstractModelNodePopupMenu menu;

    private SortableNavigator tree;

    private ModelNode parent;

    private ModelNodeComparator comparator;

    SortItemListener(AbstractModelNodePopupMenu menu, SortableNavigator tree, ModelNode parent, ModelNodeComparator comparator) {
        this.menu = menu;
        this.tree = tree;
        this.parent = parent;
        this.comparator = comparator;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // Only SELECTED sorts by the chosen order. The DESELECTED event sent when this item is
        // unchecked passes null instead of a Comparator.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            tree.sortChildren(parent, comparator.getComparator());
        } else {
            tree.sortChildren(parent, null);
        }
    }
}
