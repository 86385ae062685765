package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Header menu item that removes the table's sort.
 */
final class MemoryJTable$4$1 extends AbstractAction {
    private final HeaderPopupListener listener;

    MemoryJTable$4$1(HeaderPopupListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public final void actionPerformed(ActionEvent e) {
        listener.sorter.setSortKeys(null);
    }
}
