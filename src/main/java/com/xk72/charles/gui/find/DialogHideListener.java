/*
 * Hides the advanced find dialog whenever the component this listener is registered on reports
 * that it was hidden.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class DialogHideListener extends ComponentAdapter {

    private AdvancedFindDialog dialog;

    DialogHideListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void componentHidden(ComponentEvent e) {
        this.dialog.setVisible(false);
    }
}
