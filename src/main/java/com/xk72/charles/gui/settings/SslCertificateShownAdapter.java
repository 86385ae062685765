/*
 * Refreshes the root SSL certificate panel each time its component becomes visible. It reads the
 * current root certificate from the ProxyConfiguration given at construction and hands it to the
 * panel's setRootCertificate. Because this runs on every show rather than once, the panel reflects
 * whatever the configuration holds at display time.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class SslCertificateShownAdapter extends ComponentAdapter {
    private ProxyConfiguration proxyConfiguration;
    private RootSSLCertificateSettingsPanel panel;

    SslCertificateShownAdapter(RootSSLCertificateSettingsPanel rootSSLCertificateSettingsPanel, ProxyConfiguration proxyConfiguration) {
        panel = rootSSLCertificateSettingsPanel;
        this.proxyConfiguration = proxyConfiguration;
    }

    @Override
    public final void componentShown(ComponentEvent componentEvent) {
        panel.setRootCertificate(proxyConfiguration.getSSLRootCertificate());
    }
}
