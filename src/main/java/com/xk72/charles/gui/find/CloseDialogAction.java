package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape (and Cmd-W on macOS) hides the dialog; its results stay for Find Next and Previous.
 */
class CloseDialogAction extends AbstractAction {

    final AdvancedFindDialog dialog;

    CloseDialogAction(AdvancedFindDialog dialog) {
        // The action's name is Close.
        super("Close");

        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
    }

}
