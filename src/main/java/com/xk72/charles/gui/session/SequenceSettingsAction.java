/*
 * Opens a "Sequence Settings" dialog holding a new SequenceSettingsPanel, owned by the window that
 * is currently active. A new panel and dialog are built on every call.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.settings.SequenceSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SequenceSettingsAction implements ActionListener {
    private AbstractSessionFrame frame;

    SequenceSettingsAction(AbstractSessionFrame frame) {
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SequenceSettingsPanel panel = new SequenceSettingsPanel();
        Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        SettingsDialog dialog;
        // The owner's type picks the SettingsDialog constructor: a Frame uses the Frame overload,
        // and any other active window is cast to Dialog.
        if(activeWindow instanceof Frame) {
            dialog = new SettingsDialog((Frame)activeWindow, "Sequence Settings", panel);
        } else {
            dialog = new SettingsDialog((Dialog)activeWindow, "Sequence Settings", panel);
        }

        dialog.setVisible(true);
    }
}
