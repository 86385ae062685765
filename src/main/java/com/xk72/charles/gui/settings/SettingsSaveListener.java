/*
 * Asks the settings dialog to save, passing false to save(boolean), whenever the action fires.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsSaveListener implements ActionListener {
    private SettingsDialog dialog;

    SettingsSaveListener(SettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        dialog.save(false);
    }
}
