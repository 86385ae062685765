/*
 * Opens a fixed GitHub help page about creating access tokens with Desktop2.browse whenever the
 * action fires. The event itself is not consulted.
 */
package com.xk72.charles.gui.settings;

import com.xk72.util.Desktop2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class GithubHelpLinkListener implements ActionListener {
	private GistIntegrationSettingsPanel.PatPanel owner;

	GithubHelpLinkListener(GistIntegrationSettingsPanel.PatPanel patPanel) {}

	public final void actionPerformed(ActionEvent e) {
		Desktop2.browse("https://help.github.com/enterprise/2.3/user/articles/creating-an-access-token-for-command-line-use/");
	}
}
