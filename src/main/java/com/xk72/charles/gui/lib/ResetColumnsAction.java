package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Header menu item that forgets the saved column layout and shows the initial columns again.
 */
final class ResetColumnsAction extends AbstractAction {
    private final HeaderPopupListener listener;

    ResetColumnsAction(HeaderPopupListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public final void actionPerformed(ActionEvent e) {
        // The stored layout for the key is cleared too, but other tables sharing it keep their
        // current columns.
        listener.table.resetColumnStates();
    }
}
