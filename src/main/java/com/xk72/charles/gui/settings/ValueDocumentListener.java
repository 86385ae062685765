/*
 * Validates the condition panel's regex through the static validateRegex each time text is
 * inserted or removed.
 */
package com.xk72.charles.gui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ValueDocumentListener implements DocumentListener {
	private HighlightSettingsPanel$ConditionPanel conditionPanel;

	ValueDocumentListener(HighlightSettingsPanel$ConditionPanel panel) {
		this.conditionPanel = panel;
	}

	/**
	 * Attribute changes do not alter the text, so no validation runs here.
	 */
	public final void changedUpdate(DocumentEvent e) {
	}

	public final void insertUpdate(DocumentEvent e) {
		HighlightSettingsPanel$ConditionPanel.validateRegex(this.conditionPanel);
	}

	public final void removeUpdate(DocumentEvent e) {
		HighlightSettingsPanel$ConditionPanel.validateRegex(this.conditionPanel);
	}
}
