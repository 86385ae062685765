/*
 * Calls syncPresetSelection on the throttle configuration panel after any change to a watched
 * document. Inserts, removals and attribute changes all trigger it.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ThrottleFieldListener implements DocumentListener {
	private ThrottleSettingsPanel throttlePanel;
	private ThrottleConfigurationPanel owner;

	ThrottleFieldListener(ThrottleConfigurationPanel configurationPanel, ThrottleSettingsPanel panel) {
		this.owner = configurationPanel;
	}

	/**
	 * Attribute-only changes also resync, even though the text is unchanged.
	 */
	public final void changedUpdate(DocumentEvent event) {
		this.owner.syncPresetSelection();
	}

	public final void insertUpdate(DocumentEvent event) {
		this.owner.syncPresetSelection();
	}

	public final void removeUpdate(DocumentEvent event) {
		this.owner.syncPresetSelection();
	}
}
