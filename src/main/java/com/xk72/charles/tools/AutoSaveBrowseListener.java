/*
 * Lets the user browse for a directory for the auto-save settings panel and writes the chosen
 * absolute path back into that panel's path field.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class AutoSaveBrowseListener implements ActionListener {
    private AutoSaveTool tool;
    private AutoSaveSettingsPanel panel;

    AutoSaveBrowseListener(AutoSaveSettingsPanel panel, AutoSaveTool tool) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The chooser opens at whatever directory is currently typed in the field.
        final JFileChooser tfPathChooser = new JFileChooser(panel.tfPath.getText());
        tfPathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int option = tfPathChooser.showOpenDialog(panel);
        // Cancelling or closing the dialog leaves the field unchanged.
        if (option == JFileChooser.APPROVE_OPTION) {
            panel.tfPath.setText(tfPathChooser.getSelectedFile().getAbsolutePath());
        }
    }
}
