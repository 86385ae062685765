/*
 * When the dialog window closes, stores the state of the pane's don't-show-again checkbox through
 * the pane's callback.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;

final class OptionPaneCloseListener extends WindowAdapter {
    private ExtendedJOptionPane pane;

    OptionPaneCloseListener(ExtendedJOptionPane p) {
        pane = p;
    }

    public final void windowClosed(WindowEvent e) {
        // Record the "don't show again" choice unless the dialog was cancelled.
        final Object value;
        // Option types without a cancel button always record the choice. For OK/Cancel and
        // Yes/No/Cancel panes, only an Integer CANCEL_OPTION value skips it; a null or non-Integer
        // value still records.
        if (!(pane.getOptionType() == JOptionPane.OK_CANCEL_OPTION || pane.getOptionType() == JOptionPane.YES_NO_CANCEL_OPTION) ||
                !((value = pane.getValue()) instanceof Integer && (Integer) value == JOptionPane.CANCEL_OPTION)) {
            pane.callback.setEnabled(pane.dontShowAgain.isSelected());
        }
    }
}
