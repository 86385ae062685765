/*
 * Refreshes the header regex help text of the owning rule panel whenever a watched item selection
 * changes.
 */
package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class HeaderRegexListener implements ItemListener {
	private RewriteRulePanel panel;
	
	HeaderRegexListener(RewriteRulePanel panel) {
		this.panel = panel;
	}
	
	public final void itemStateChanged(ItemEvent e) {
		panel.updateHeaderRegexHelp();
	}
}
