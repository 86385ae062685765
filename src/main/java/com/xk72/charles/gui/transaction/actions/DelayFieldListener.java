/*
 * Reacts to edits of a delay text field. It shows the text area only when the entered number is at
 * least 10, then repacks the dialog that holds the settings panel so the dialog's size follows the
 * change.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.DocumentTextListener;

import java.awt.Dialog;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class DelayFieldListener extends DocumentTextListener {

    private AdvancedRepeatAction action;
    private JTextArea area;
    private AdvancedRepeatAction.MySettingsPanel panel;

    DelayFieldListener(final AdvancedRepeatAction.MySettingsPanel panel, final AdvancedRepeatAction action, final JTextArea area) {
        this.panel = panel;
        this.area = area;
    }

    @Override
    public final void textChanged(String text) {
        int num = 0;
        try {
            // Text that is empty or not a whole number leaves num at 0, so the area is hidden.
            num = Integer.parseInt(text);
        } catch (NumberFormatException e) {
        }

        area.setVisible(num >= 10);

        // make the enclosing dialog adjust its size to the panel
        final Dialog dialog;
        if ((dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, panel)) != null) {
            dialog.pack();
        }
    }
}
