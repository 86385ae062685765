package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Header menu item that forgets the saved column layout and shows the initial columns again.
 */
final class MemoryJTable$4$4 extends AbstractAction {
    private final HeaderPopupListener listener;

    MemoryJTable$4$4(HeaderPopupListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public final void actionPerformed(ActionEvent e) {
        listener.table.resetColumnStates();
    }
}
