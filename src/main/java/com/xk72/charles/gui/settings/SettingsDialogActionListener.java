/*
 * Closes the settings dialog when the action fires, with no save step; SettingsSaveListener is the
 * one that saves.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsDialogActionListener implements ActionListener {
    private SettingsDialog dialog;

    SettingsDialogActionListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        dialog.close();
    }

}
