/*
 * Extends a configured client certificate entry with the parsed certificate chosen during editing.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration$ClientSSLCertificate;
import com.xk72.charles.gui.transaction.general.CertificateInfo;

class ClientSSLCertificatesSettingsPanel$ClientCertificate extends ClientSSLCertificatesConfiguration$ClientSSLCertificate {

    /**
     * Stays null on rows built from the saved configuration; when set, the settings save imports
     * it into the certificate store.
     */
    private CertificateInfo actualCert;

    public CertificateInfo getActualCert() {
        return actualCert;
    }

    public void setActualCert(CertificateInfo actualCert) {
        this.actualCert = actualCert;
    }
}
