/*
 * Enables the minimise-to-tray option only while show tray icon is selected, and re-evaluates this
 * on each change event.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TrayIconStateListener implements ChangeListener {
	private UISettingsPanel panel;

	TrayIconStateListener(UISettingsPanel panel) {
		this.panel = panel;
	}

	public final void stateChanged(ChangeEvent e) {
		this.panel.bMinimiseToTray.setEnabled(this.panel.bShowTrayIcon.isSelected());
	}
}
