/*
 * On an action, passes the text field's contents to applyToken for the outer Gist settings panel.
 * It then asks that panel to save authentication, with the token applied before saveAuth runs.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

final class GistAuthActionListener implements ActionListener {
	private JTextField textField;
	private GistIntegrationSettingsPanel.PatPanel gistPanel;

	GistAuthActionListener(GistIntegrationSettingsPanel.PatPanel gistPatPanel, JTextField field) {
		this.gistPanel = gistPatPanel;
		this.textField = field;
	}

	public final void actionPerformed(ActionEvent actionEvent) {
		GistIntegrationSettingsPanel.applyToken(gistPanel.outer, this.textField.getText());
		gistPanel.outer.saveAuth();
	}
}
