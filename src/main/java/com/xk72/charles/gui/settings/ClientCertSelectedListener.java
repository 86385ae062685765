/*
 * Passes a certificate chosen through ImportCertificateHelper to the form panel of the owning
 * import action. The form panel then shows it with showActualCertificate.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.transaction.general.CertificateInfo;

final class ClientCertSelectedListener implements ImportCertificateHelper.CertificateSelectedListener {
	private ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportP12Action owner;

	ClientCertSelectedListener(ClientSSLCertificatesSettingsPanel$MyFormPanel$ImportP12Action chooseAction) {
		this.owner = chooseAction;
	}

	@Override
	public final void certificateSelected(CertificateInfo certificate) {
		// The owner's formPanel is read when the event arrives, not when the listener is built.
		ClientSSLCertificatesSettingsPanel$MyFormPanel.showActualCertificate(this.owner.formPanel, certificate);
	}
}
