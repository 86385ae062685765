/*
 * Shows a help dialog for the dialog's selected settings panel, titled with the panel title
 * followed by Help.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.HelpJDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SettingsHelpActionListener implements ActionListener {
	private SettingsDialog dialog;

	SettingsHelpActionListener(SettingsDialog dialog) {
		this.dialog = dialog;
	}

	public final void actionPerformed(ActionEvent e) {
		final SettingsPanel panel = this.dialog.getSelectedPanel();
		String body = panel.getHelp();
		// Null or empty help text falls back to a fixed message, so the dialog always has a body
		// to show.
		if (body == null || body.length() == 0) {
			body = "No help is available.";
		}
		final HelpJDialog help = new HelpJDialog(this.dialog, panel.getTitle() + " Help");
		help.setBody(body);
		help.setVisible(true);
	}
}
