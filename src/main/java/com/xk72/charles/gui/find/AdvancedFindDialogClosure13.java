package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape (and Cmd-W on macOS) hides the dialog; its results stay for Find Next and Previous.
 */
class AdvancedFindDialogClosure13 extends AbstractAction {

    final AdvancedFindDialog dialog;

    AdvancedFindDialogClosure13(AdvancedFindDialog dialog) {
        super("Close");

        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
    }

}
