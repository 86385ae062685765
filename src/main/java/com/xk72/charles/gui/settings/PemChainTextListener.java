/*
 * Parses the PEM certificate chain again each time the text changes. It stores the parsed
 * certificates on the import panel, or flags a chain error, and then asks the panel to check the
 * private key against the new state.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.DocumentTextListener;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

final class PemChainTextListener extends DocumentTextListener {
    private ImportCertificateHelper$ImportPemPanel pemPanel;

    PemChainTextListener(ImportCertificateHelper$ImportPemPanel pemPanel) {
        this.pemPanel = pemPanel;
    }

    @Override
    public final void textChanged(String str) {

        // Clearing the old certificates and error first means a failed parse leaves no stale chain
        // behind.
        ImportCertificateHelper$ImportPemPanel.setCertificates(this.pemPanel, null);

        ImportCertificateHelper$ImportPemPanel.clearError(this.pemPanel,
                ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN);

        X509Certificate[] certificates;
        try {
            certificates = ImportCertificateHelper.readCertificates(
                    new ByteArrayInputStream(str.getBytes(StandardCharsets.ISO_8859_1)));
            ImportCertificateHelper$ImportPemPanel.setCertificates(this.pemPanel, certificates);
            // Empty text raises no error, so clearing the field resets the panel quietly.
            // Non-empty text that yields zero certificates is reported.
            if (!str.isEmpty() && certificates.length == 0)
                ImportCertificateHelper$ImportPemPanel.setError(this.pemPanel,
                                                ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN,
                                                "Unable to parse certificate chain");
        } catch (Exception exception) {
            ImportCertificateHelper$ImportPemPanel.setError(this.pemPanel,
                                            ImportCertificateHelper$ImportPemPanel$ErrorType.CERT_CHAIN,
                                            "Unable to parse certificate chain");
        }

        // This runs after either outcome, so the key check sees the chain just set, or null after
        // an exception.
        this.pemPanel.checkPrivateKey();
    }
}
