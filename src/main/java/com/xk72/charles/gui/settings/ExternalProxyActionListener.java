/*
 * Routes any action event to the external proxy panel's updateForm so the form is refreshed, and
 * ignores the event's details.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExternalProxyActionListener implements ActionListener {
	private ExternalProxySettingsPanel panel;

	ExternalProxyActionListener(ExternalProxySettingsPanel panel) {
		this.panel = panel;
	}

	public final void actionPerformed(ActionEvent e) {
		this.panel.updateForm();
	}
}
