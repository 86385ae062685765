/*
 * Button action that clears the root certificate choice in its settings panel.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RootSSLCertificateSettingsPanel$RemoveAction extends AbstractAction {
    final RootSSLCertificateSettingsPanel settingsPanel;

    RootSSLCertificateSettingsPanel$RemoveAction(RootSSLCertificateSettingsPanel rootSSLCertificateSettingsPanel, String string) {
        super(string);
        this.settingsPanel = rootSSLCertificateSettingsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Only the panel's pending value changes here; the old certificate's file and store entry
        // are removed when the panel's save runs.
        this.settingsPanel.setRootCertificate(null);
    }
}
