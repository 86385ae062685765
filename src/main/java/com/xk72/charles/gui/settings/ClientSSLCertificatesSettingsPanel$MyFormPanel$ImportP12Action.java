/*
 * Button action in the client certificate editor form that starts a PKCS#12 import, passing the
 * owning form to the helper and a listener built from this action.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportP12Action extends AbstractAction {
    final ClientSSLCertificatesSettingsPanel$MyFormPanel formPanel;

    ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportP12Action(ClientSSLCertificatesSettingsPanel$MyFormPanel clientSSLCertificatesSettingsPanel$MyFormPanel, String s) {
        super(s);
        formPanel = clientSSLCertificatesSettingsPanel$MyFormPanel;
    }

    public void actionPerformed(ActionEvent ev) {
        ImportCertificateHelper.importPkcs12(formPanel, new ClientCertSelectedListener(this));
    }
}
