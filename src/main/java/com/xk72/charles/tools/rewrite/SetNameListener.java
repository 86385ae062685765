/*
 * Copies the name field's full text into the rewrite set on every document change, so the set's
 * name follows the field while the user types, before any save.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SetNameListener implements DocumentListener {
	private RewriteSet set;
	private RewriteSetPanel panel;
	
	SetNameListener(RewriteSetPanel panel, RewriteSet set) {
		this.panel = panel;
		this.set = set;
	}
	
	public final void changedUpdate(final DocumentEvent e) {
		this.set.setName(panel.nameField.getText());
	}

	public final void insertUpdate(final DocumentEvent e) {
		this.set.setName(panel.nameField.getText());
	}

	public final void removeUpdate(final DocumentEvent e) {
		this.set.setName(panel.nameField.getText());
	}
}
