/*
 * Hides the find dialog when the listened-to button fires; setVisible(false) keeps the dialog
 * object, so the same dialog can be shown again.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelButtonListener implements ActionListener {

    private final AdvancedFindDialog dialog;

    CancelButtonListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        this.dialog.setVisible(false);
    }
}
