package com.xk72.charles.gui.settings;

import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for the Import PEM button on the root certificate panel.
 */
class RootSSLCertificateSettingsPanel$ImportPemAction extends AbstractAction {
    /**
     * Package-private so the import listener, which is handed this action, can reach the store and
     * the panel.
     */
    final SSLCertificateStore certStore;
    final RootSSLCertificateSettingsPanel settingsPanel;

    RootSSLCertificateSettingsPanel$ImportPemAction(RootSSLCertificateSettingsPanel rootSSLCertificateSettingsPanel, String string, SSLCertificateStore sSLCertificateStore) {
        // The string is the button caption.
        super(string);
        // The panel is also the parent of the PEM dialog opened on click.
        this.settingsPanel = rootSSLCertificateSettingsPanel;
        this.certStore = sSLCertificateStore;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The PEM import result goes to CertificateImportListener, which is handed this action along
        // with its settingsPanel and certStore fields.
        ImportCertificateHelper.importPemCertificate(this.settingsPanel, new CertificateImportListener(this));
    }
}
