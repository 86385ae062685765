/*
 * Clears the sort of the table whose sorter the header popup listener holds, when this menu item
 * is chosen.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Header menu item that removes the table's sort.
 */
final class ClearSortAction extends AbstractAction {
    private final HeaderPopupListener listener;

    ClearSortAction(HeaderPopupListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public final void actionPerformed(ActionEvent e) {
        // Null sort keys mean unsorted under the RowSorter contract, so rows return to model
        // order.
        listener.sorter.setSortKeys(null);
    }
}
