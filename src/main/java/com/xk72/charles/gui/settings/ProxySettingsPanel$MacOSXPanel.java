/*
 * Connects the macOS system proxy integration to the shared checkbox panel, reading and writing
 * the macOS part of the proxy configuration.
 */
package com.xk72.charles.gui.settings;

import com.proxy.charles.CharlesContext;
import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.macos.MacOSManager;

class ProxySettingsPanel$MacOSXPanel extends ProxySettingsPanel$AbstractIntegrationPanel {

    final ProxySettingsPanel owner;

    public ProxySettingsPanel$MacOSXPanel(ProxySettingsPanel pProxySettingsPanel) {
        super(pProxySettingsPanel, CharlesContext.getInstance().getBundle().getString("settings.proxy.macosx.name"));
        owner = pProxySettingsPanel;
        // The master box starts ticked only when the macOS manager is available and reports the
        // proxy as on.
        init(ctx.getConfiguration().getProxyConfiguration().getMacOSXConfiguration(), MacOSManager.isAvailable() ? MacOSManager.getInstance().isEnabled() : false);
    }

    @Override
    public boolean save() {
        ProxyConfiguration config = ctx.getConfiguration().getProxyConfiguration();
        setHelp(ctx.getBundle().getString("settings.proxy.macosx.help"));
        boolean enabled = super.save(config.getMacOSXConfiguration());
        // The configuration is saved even without the manager; only the live switch is skipped.
        // The method returns true in every case.
        if (MacOSManager.isAvailable()) {
            if (enabled)
                ProxyIntegration.enableMacOSProxy();
            else
                MacOSManager.getInstance().disable();
        }
        return true;
    }

}
