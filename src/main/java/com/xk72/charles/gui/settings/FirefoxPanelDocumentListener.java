/*
 * Revalidates the Firefox profile path on every change to the watched document. An insert, a
 * remove or an attribute change each call validateProfilePath on the Firefox panel.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class FirefoxPanelDocumentListener implements DocumentListener {
	private ProxySettingsPanel proxySettingsPanel;
	private ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel;

	FirefoxPanelDocumentListener(ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel, ProxySettingsPanel proxySettingsPanel) {
		this.firefoxPanel = firefoxPanel;
	}

	/**
	 * Swing calls changedUpdate for attribute changes, so these also trigger validation.
	 */
	public final void changedUpdate(DocumentEvent e) {
		firefoxPanel.validateProfilePath();
	}

	public final void insertUpdate(DocumentEvent e) {
		firefoxPanel.validateProfilePath();
	}

	public final void removeUpdate(DocumentEvent e) {
		firefoxPanel.validateProfilePath();
	}
}
