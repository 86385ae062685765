/*
 * Shows the given panel only while the dialog's selected settings panel is an ImportExportPanel,
 * and rechecks this on every change event. A null selection fails instanceof, which hides the
 * panel.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ImportExportVisibilityListener implements ChangeListener {
	private JPanel panel;
	private SettingsDialog dialog;

	ImportExportVisibilityListener(SettingsDialog dialog, JPanel panel) {
		this.dialog = dialog;
		this.panel = panel;
	}

	public final void stateChanged(ChangeEvent e) {
		final SettingsPanel current = this.dialog.getSelectedPanel();
		this.panel.setVisible((current instanceof ImportExportPanel));
	}
}
