/*
 * Resets the proxy settings. It first clears the SOCKS proxy checkbox, then runs resetProxy on the
 * Windows, macOS and Firefox panels held by the proxies panel's outer settings panel.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProxiesResetListener implements ActionListener {
	private ProxySettingsPanel proxySettingsPanel;
	private ProxySettingsPanel$ProxiesPanel proxiesPanel;

	ProxiesResetListener(ProxySettingsPanel$ProxiesPanel proxiesPanel, ProxySettingsPanel proxySettingsPanel) {
		this.proxiesPanel = proxiesPanel;
	}

	public final void actionPerformed(ActionEvent e) {
		this.proxiesPanel.enableSOCKSProxy.setSelected(false);
		// resetProxy is static, so it takes the proxies panel explicitly together with each target
		// panel.
		ProxySettingsPanel$ProxiesPanel.resetProxy(this.proxiesPanel, this.proxiesPanel.outer.windowsPanel);
		ProxySettingsPanel$ProxiesPanel.resetProxy(this.proxiesPanel, this.proxiesPanel.outer.macOSXPanel);
		ProxySettingsPanel$ProxiesPanel.resetProxy(this.proxiesPanel, this.proxiesPanel.outer.mozillaFirefoxPanel);
	}
}
