package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Shows a panel in a modal OK / Cancel dialog and reports which way it was closed.
 */
public final class DialogUtils {

    public interface Callback {
        void success();

        void cancel();
    }

    private DialogUtils() {
    }

    /**
     * Returns once the dialog is closed: success() runs when OK is pressed, cancel() when the
     * dialog is closed any other way.
     */
    public static void showDialog(String title, JPanel panel, final Callback callback, Component parent) {
        // A one-element array so the lambda can record that OK was pressed.
        final boolean[] ok = new boolean[1];
        TableRowDialogs.showDialog(title, panel, e -> {
            ok[0] = true;
            callback.success();
        }, parent);
        // Reached only after the modal dialog closes; any close without OK ends here.
        if (!ok[0]) {
            callback.cancel();
        }
    }
}
