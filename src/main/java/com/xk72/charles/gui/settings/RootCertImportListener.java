/*
 * Imports a chosen certificate into the owning action's certificate store and makes it the root
 * certificate. The common name of the stored entry's subject becomes the configuration name, and
 * the entry's store name becomes its alias.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

final class RootCertImportListener implements ImportCertificateHelper.CertificateSelectedListener {
	private RootSSLCertificateSettingsPanel$ImportP12Action owner;

	RootCertImportListener(RootSSLCertificateSettingsPanel$ImportP12Action importAction) {
		this.owner = importAction;
	}

	@Override
	public final void certificateSelected(CertificateInfo certificate) {
		// A null certificate is ignored and nothing is reported.
		if (certificate != null) {
			try {
				final CertificateInfo imported = this.owner.certStore.importCertificate(certificate);
				final CertificateConfiguration config = new CertificateConfiguration();
				// The name is taken from the imported entry rather than the chosen certificate, so
				// it matches what the store holds.
				config.setName(CertificateInfo.commonName(((X509Certificate) imported.getCertificate()).getSubjectX500Principal()));
				config.setStoreAlias(imported.getName());
				this.owner.settingsPanel.setRootCertificate(config);
			} catch (GeneralSecurityException | IOException e) {
				// Security or IO failures are reported through the context under the title Import
				// Failed. In that case setRootCertificate is not reached, so the root certificate
				// is left as it was.
				CharlesContext.getInstance().error("Import Failed", e);
			}
		}
	}
}
