/*
 * Each time the action fires, it calls the dialog's save with true; the listener keeps no state
 * beyond its dialog.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This listener saves the settings dialog.
 */
final class SaveActionListener implements ActionListener
{
    private SettingsDialog dialog;

    SaveActionListener(SettingsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        dialog.save(true);
    }

}
