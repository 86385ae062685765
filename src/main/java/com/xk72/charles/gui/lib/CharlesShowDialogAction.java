package com.xk72.charles.gui.lib;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Shows the window that createDialog makes. While that window is still showing, the action brings
 * it to the front instead of making another.
 */
public abstract class CharlesShowDialogAction extends CharlesAction {

    /**
     * The last window made; reused only while it is still showing.
     */
    private Window dialog;

    public CharlesShowDialogAction(String name) {
        super(name, (String) null);
    }

    /**
     * Makes the window to show, or returns null to show nothing.
     */
    public abstract Window createDialog(ActionEvent e);

    public void actionPerformed(ActionEvent e) {
        if (dialog != null && dialog.isShowing()) {
            dialog.toFront();
            return;
        }
        // A closed or hidden window is never brought back; a new one is made.
        dialog = createDialog(e);
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }
}
