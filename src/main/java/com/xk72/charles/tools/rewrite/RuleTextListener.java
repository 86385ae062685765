/*
 * Refreshes the rule panel's value regex help whenever text is inserted into or removed from a
 * watched document.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class RuleTextListener implements DocumentListener {
	private RewriteRulePanel panel;
	
	RuleTextListener(RewriteRulePanel panel) {
		this.panel = panel;
	}
	
	/**
	 * Attribute-only changes reported here are ignored, since they do not alter the text.
	 */
	public final void changedUpdate(final DocumentEvent e) {}
	public final void insertUpdate(final DocumentEvent e) {
		panel.updateValueRegexHelp();
	}

	public final void removeUpdate(final DocumentEvent e) {
		panel.updateValueRegexHelp();
	}

}
