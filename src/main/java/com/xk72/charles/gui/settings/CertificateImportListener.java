/*
 * Takes a certificate chosen in the PEM import flow and imports it into the owning action's
 * certificate store. It then installs a configuration naming the stored entry as the settings
 * panel's root certificate. Security and I/O failures are reported through the application context
 * instead of propagating.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.general.CertificateInfo;
import com.xk72.charles.ssl.CertificateConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

final class CertificateImportListener implements ImportCertificateHelper.CertificateSelectedListener {
    private RootSSLCertificateSettingsPanel$ImportPemAction owner;

    CertificateImportListener(RootSSLCertificateSettingsPanel$ImportPemAction owner) {
        this.owner = owner;
    }

    @Override
    public final void certificateSelected(CertificateInfo ci) {
        // A null selection means nothing was chosen, so the store and panel are left untouched.
        if (ci == null) return;
        try {
            CertificateInfo storedEntry;
            X509Certificate cert =
                    (X509Certificate) (storedEntry = owner.certStore.importCertificate(ci))
                            .getCertificate();
            CertificateConfiguration cc = new CertificateConfiguration();
            cc.setName(CertificateInfo.commonName(cert.getSubjectX500Principal()));
            // The alias is read from the entry the store returned, which is the entry the
            // configuration has to refer back to.
            cc.setStoreAlias(storedEntry.getName());
            owner.settingsPanel.setRootCertificate(cc);
        } catch (GeneralSecurityException | IOException e) {
            CharlesContext.getInstance().error("Import Failed", e);
        }
    }
}
