/*
 * Passes a certificate chosen in the import helper, unchanged and including null, to
 * showActualCertificate together with the owning action's form panel.
 */
package com.xk72.charles.gui.settings;

final class ClientCertificateSelectionListener implements ImportCertificateHelper.CertificateSelectedListener {
    private ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportPemAction owner;

    ClientCertificateSelectionListener(
            ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportPemAction owner
    ) {
        this.owner = owner;
    }

    @Override
    public final void certificateSelected(com.xk72.charles.gui.transaction.general.CertificateInfo certificateInfo) {
        ClientSSLCertificatesSettingsPanel$MyFormPanel.showActualCertificate(this.owner.formPanel, certificateInfo);
    }
}
