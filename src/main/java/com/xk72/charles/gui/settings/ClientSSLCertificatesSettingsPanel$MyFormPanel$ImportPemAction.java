/*
 * Button action in the client certificate editor form that starts a PEM certificate import through
 * the helper, passing the owning form and a new selection listener built from this action.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportPemAction extends AbstractAction {
    final ClientSSLCertificatesSettingsPanel$MyFormPanel formPanel;

    ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportPemAction(ClientSSLCertificatesSettingsPanel$MyFormPanel clientSSLCertificatesSettingsPanel$MyFormPanel, String s) {
        super(s);
        formPanel = clientSSLCertificatesSettingsPanel$MyFormPanel;
    }

    public void actionPerformed(ActionEvent ev) {
        ImportCertificateHelper.importPemCertificate(formPanel, new ClientCertificateSelectionListener(this));
    }

}
