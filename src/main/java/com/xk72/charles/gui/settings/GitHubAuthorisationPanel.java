/*
 * Handles item changes on the Gist settings panel. It enables the enterprise URL field only while
 * the item is selected, and, when a token is present, schedules a GitHubTokenWarningRunnable on
 * the event thread for alternate events.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.SwingUtilities;

final class GitHubAuthorisationPanel implements ItemListener {
	/**
	 * Starts as true, so the first event with a token schedules the runnable and the next one only
	 * resets the flag.
	 */
	private boolean ignoringEvent;
	final GistIntegrationSettingsPanel panel;

	GitHubAuthorisationPanel(GistIntegrationSettingsPanel gistIntegrationSettingsPanel) {
		this.panel = gistIntegrationSettingsPanel;
		this.ignoringEvent = true;
	}

	public final void itemStateChanged(ItemEvent e) {
		this.panel.enterpriseURL.setEnabled((ItemEvent.SELECTED == e.getStateChange()));
		final String token = this.panel.token.getText();
		// With a null or empty token the method returns before the toggle, so these events do not
		// shift the alternation.
		if (token == null || token.isEmpty()) {
			return;
		}
		// With a token set, only every other event schedules the runnable
		if (this.ignoringEvent) {
			this.ignoringEvent = false;
			SwingUtilities.invokeLater(new GitHubTokenWarningRunnable(this));
		} else {
			this.ignoringEvent = true;
		}
	}
}
