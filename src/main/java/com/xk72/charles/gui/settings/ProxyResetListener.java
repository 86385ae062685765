/*
 * Puts the proxy settings back to defaults in the panels: the proxies panel reloads from a freshly
 * constructed ProxyConfiguration, then each of the three integration panels held by the outer
 * settings panel is configured with its own new IntegrationConfiguration and true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration$IntegrationConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxyResetListener implements ActionListener
{
    private ProxySettingsPanel settingsPanel;
    private ProxySettingsPanel$ProxiesPanel proxiesPanel;

    ProxyResetListener(ProxySettingsPanel$ProxiesPanel proxiesPanel, ProxySettingsPanel settingsPanel)
    {
        this.proxiesPanel = proxiesPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Apply the default proxy configuration
        ProxySettingsPanel$ProxiesPanel.loadConfiguration(this.proxiesPanel, new ProxyConfiguration());

        proxiesPanel.outer.windowsPanel.configure(new ProxyConfiguration$IntegrationConfiguration(), true);
        proxiesPanel.outer.macOSXPanel.configure(new ProxyConfiguration$IntegrationConfiguration(), true);
        proxiesPanel.outer.mozillaFirefoxPanel.configure(new ProxyConfiguration$IntegrationConfiguration(), true);
    }
}
