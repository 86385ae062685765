/*
 * Settings panel for Windows system proxy integration, built on the shared integration panel and
 * backed by the Windows part of the proxy configuration.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.win32.Win32ProxyManager;

class ProxySettingsPanel$WindowsPanel extends ProxySettingsPanel$AbstractIntegrationPanel {

    /**
     * The enabled state is read from the live manager only when it is supported; otherwise the box
     * starts unticked.
     */
    public ProxySettingsPanel$WindowsPanel(ProxySettingsPanel pProxySettingsPanel) {
        super(pProxySettingsPanel, "Windows");
        init(ctx.getConfiguration().getProxyConfiguration().getWindowsConfiguration(), Win32ProxyManager.isSupported() && Win32ProxyManager.isEnabled());
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        boolean enabled = super.save(config.getWindowsConfiguration());
        // Where the Windows proxy manager is unsupported, only the configuration changes;
        // otherwise the system proxy is switched on or off to match the saved enabled state.
        if (Win32ProxyManager.isSupported()) {
            if (enabled)
                ProxyIntegration.enableWindowsProxy();
            else
                Win32ProxyManager.disableProxy();
        }
        return true;
    }

}
