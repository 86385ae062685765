/*
 * When the rule dialog reports a change, writes the edited rule into the set panel's rules model:
 * appended when row is -1, otherwise replacing that row.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class RuleDialogListener implements ChangeListener {
	private int row;
	private RewriteRule rule;
	private RewriteSetPanel panel;
	
	RuleDialogListener(RewriteSetPanel panel, int row, RewriteRule rule) {
		this.panel = panel;
		this.row = row;
		this.rule = rule;
	}
	
	public final void stateChanged(ChangeEvent e) {
		if (row == -1)
			panel.rulesTableModel.addRow(rule);
		else
			panel.rulesTableModel.setRowAt(row, rule);
	}
}
