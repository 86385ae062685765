package com.xk72.charles.gui.settings;

import com.xk72.charles.ssl.SSLCertificateStore;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for the Import P12 button on the root certificate panel.
 */
class RootSSLCertificateSettingsPanel$ImportP12Action extends AbstractAction {
    /**
     * Package-private so the import listener, which is handed this action, can reach the store and
     * the panel.
     */
    final SSLCertificateStore certStore;
    final RootSSLCertificateSettingsPanel settingsPanel;

    RootSSLCertificateSettingsPanel$ImportP12Action(RootSSLCertificateSettingsPanel rootSSLCertificateSettingsPanel, String string, SSLCertificateStore sSLCertificateStore) {
        // The string is the button caption.
        super(string);
        this.settingsPanel = rootSSLCertificateSettingsPanel;
        this.certStore = sSLCertificateStore;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The PKCS#12 import result goes to RootCertImportListener, which is handed this action
        // along with its settingsPanel and certStore fields.
        ImportCertificateHelper.importPkcs12(this.settingsPanel, new RootCertImportListener(this));
    }
}
