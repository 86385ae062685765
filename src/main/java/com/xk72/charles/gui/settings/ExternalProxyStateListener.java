/*
 * Keeps the authentication labels and fields of the external proxy panel in step with its
 * requires-authentication checkbox on each change event.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ExternalProxyStateListener implements ChangeListener {
	private ExternalProxySettingsPanel panel;

	ExternalProxyStateListener(ExternalProxySettingsPanel panel) {
		this.panel = panel;
	}

	public final void stateChanged(ChangeEvent e) {
		// The domain label, domain field and editor help need both showDomainEditor and the
		// checkbox, while username and password need only the checkbox. For example, with the
		// checkbox on and showDomainEditor false, the domain controls stay disabled but username
		// and password are enabled.
		this.panel.lProxyDomain.setEnabled(this.panel.showDomainEditor && this.panel.bRequiresAuthentication.isSelected());
		this.panel.lProxyUsername.setEnabled(this.panel.bRequiresAuthentication.isSelected());
		this.panel.lProxyPassword.setEnabled(this.panel.bRequiresAuthentication.isSelected());
		this.panel.fProxyDomain.setEnabled(this.panel.showDomainEditor && this.panel.bRequiresAuthentication.isSelected());
		this.panel.fProxyUsername.setEnabled(this.panel.bRequiresAuthentication.isSelected());
		this.panel.fProxyPassword.setEnabled(this.panel.bRequiresAuthentication.isSelected());
		this.panel.lProxyEditorHelp.setEnabled(this.panel.showDomainEditor && this.panel.bRequiresAuthentication.isSelected());
	}
}
