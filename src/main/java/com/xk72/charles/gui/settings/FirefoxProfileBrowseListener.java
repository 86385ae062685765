/*
 * Opens a chooser that accepts only directories and starts at the current profile path. If the
 * user approves, it writes the chosen absolute path back into the field and refreshes the Firefox
 * form.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class FirefoxProfileBrowseListener implements ActionListener {
	private ProxySettingsPanel proxySettingsPanel;
	private ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel;

	FirefoxProfileBrowseListener(ProxySettingsPanel$MozillaFirefoxPanel firefoxPanel, ProxySettingsPanel proxySettingsPanel) {
		this.firefoxPanel = firefoxPanel;
	}

	public final void actionPerformed(ActionEvent e) {
		// The chooser starts at whatever text is in profilePath at the moment of the click.
		final JFileChooser chooser = new JFileChooser(this.firefoxPanel.profilePath.getText());
		chooser.setDialogTitle("Choose the Mozilla Firefox profiles directory or a specific profile");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		final int returnValue = chooser.showOpenDialog(this.firefoxPanel);
		// A cancel or an error leaves both the path field and the form untouched.
		if (JFileChooser.APPROVE_OPTION == returnValue) {
			this.firefoxPanel.profilePath.setText(chooser.getSelectedFile().getAbsolutePath());
			this.firefoxPanel.updateForm();
		}
	}
}
