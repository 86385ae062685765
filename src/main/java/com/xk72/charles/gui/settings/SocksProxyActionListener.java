package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selecting this option turns on the SOCKS proxy checkbox and then passes each of the three listed
 * proxy panels to access$600 in turn.
 */
final class SocksProxyActionListener implements ActionListener {
    private ProxySettingsPanel proxySettingsPanel;
    private ProxySettingsPanel.ProxiesPanel proxiesPanel;

    SocksProxyActionListener(ProxySettingsPanel.ProxiesPanel proxiesPanel, ProxySettingsPanel proxySettingsPanel) {
        // The settings panel argument is not stored; the outer panels are reached through
        // proxiesPanel.outer.
        this.proxiesPanel = proxiesPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        proxiesPanel.enableSOCKSProxy.setSelected(true);
        ProxySettingsPanel.ProxiesPanel.access$600(proxiesPanel, proxiesPanel.outer.systemProxyPanel);
        ProxySettingsPanel.ProxiesPanel.access$600(proxiesPanel, proxiesPanel.outer.macOSXPanel);
        ProxySettingsPanel.ProxiesPanel.access$600(proxiesPanel, proxiesPanel.outer.mozillaFirefoxPanel);
    }
}
