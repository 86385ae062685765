/*
 * Enables the help button only when the selected settings panel returns non-null help. When no
 * panel is selected, the button keeps its current state.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SettingsHelpButtonListener implements ChangeListener {
	private JButton button;
	private SettingsDialog dialog;

	SettingsHelpButtonListener(SettingsDialog dialog, JButton help) {
		this.dialog = dialog;
		this.button = help;
	}

	public final void stateChanged(ChangeEvent e) {
		final SettingsPanel current = this.dialog.getSelectedPanel();
		if (current != null) {
			final String help = current.getHelp();
			// An empty string still enables the button, and the help action then shows its
			// fallback message.
			this.button.setEnabled(help != null);
		}
	}
}
