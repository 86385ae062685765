/*
 * Builds the four SSL settings panels once, at construction, and hands them out in a fixed order.
 */
package com.xk72.charles.gui.settings;

public class SettingsPanelRegistry {
    private final SSLProxyingPanel sslProxyingPanel;
    private final ServerSSLCertificatesSettingsPanel serverSslCertificatesPanel;
    private final ClientSSLCertificatesSettingsPanel clientSslCertificatesPanel;
    private final RootSSLCertificateSettingsPanel rootSslCertificatePanel;

    public SettingsPanelRegistry() {
        sslProxyingPanel = new SSLProxyingPanel();
        serverSslCertificatesPanel = new ServerSSLCertificatesSettingsPanel();
        clientSslCertificatesPanel = new ClientSSLCertificatesSettingsPanel();
        rootSslCertificatePanel = new RootSSLCertificateSettingsPanel();
    }

    public SettingsPanel[] getPanels()
    {
        // Each call returns a new array, so callers may reorder or replace its entries without
        // affecting the registry. The panel objects themselves are shared.
        return new SettingsPanel[] {
                sslProxyingPanel,
                serverSslCertificatesPanel,
                clientSslCertificatesPanel,
                rootSslCertificatePanel
        };
    }
}
