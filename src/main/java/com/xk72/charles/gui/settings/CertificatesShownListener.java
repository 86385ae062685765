/*
 * Each time the watched component is shown, the panel's certificate table is reloaded from the
 * configuration's current certificate list. This way the table picks up changes made while the
 * component was hidden.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ClientSSLCertificatesConfiguration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class CertificatesShownListener extends ComponentAdapter {
    private ClientSSLCertificatesConfiguration configuration;
    private ClientSSLCertificatesSettingsPanel panel;

    CertificatesShownListener(ClientSSLCertificatesSettingsPanel panel, ClientSSLCertificatesConfiguration configuration) {
        super();
        this.panel = panel;
        this.configuration = configuration;
    }

    @Override
    public final void componentShown(ComponentEvent event) {
        this.panel.tableModel.setCertificates(this.configuration.getCertificates());
    }
}
