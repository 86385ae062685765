package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Selecting this option turns on the SOCKS proxy checkbox and then passes each of the three listed
 * proxy panels to resetProxy in turn.
 */
final class SocksProxyActionListener implements ActionListener {
    private ProxySettingsPanel proxySettingsPanel;
    private ProxySettingsPanel$ProxiesPanel proxiesPanel;

    SocksProxyActionListener(ProxySettingsPanel$ProxiesPanel proxiesPanel, ProxySettingsPanel proxySettingsPanel) {
        // The settings panel argument is not stored; the outer panels are reached through
        // proxiesPanel.outer.
        this.proxiesPanel = proxiesPanel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        proxiesPanel.enableSOCKSProxy.setSelected(true);
        ProxySettingsPanel$ProxiesPanel.resetProxy(proxiesPanel, proxiesPanel.outer.windowsPanel);
        ProxySettingsPanel$ProxiesPanel.resetProxy(proxiesPanel, proxiesPanel.outer.macOSXPanel);
        ProxySettingsPanel$ProxiesPanel.resetProxy(proxiesPanel, proxiesPanel.outer.mozillaFirefoxPanel);
    }
}
