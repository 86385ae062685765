/*
 * Enables or disables the match, regex and header sections of the rule editor to suit the newly
 * selected rule type, then retitles the header section. Only SELECTED events act, so the
 * deselection of the previous type is ignored. Each type string picks one branch. Any type not
 * listed falls to the final branch, which enables all three sections.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.UIUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class RuleTypeListener implements ItemListener {
	private JPanel matchPanel;
	private JPanel regexPanel;
	private JPanel headerPanel;
	
	private JLabel matchLabel;
	private JLabel regexLabel;
	
	private RewriteRulePanel rulePanel;
	
	RuleTypeListener(RewriteRulePanel rulePanel, JPanel matchPanel, JPanel regexPanel, JPanel headerPanel, JLabel matchLabel, JLabel regexLabel) {
		this.rulePanel = rulePanel;
		this.matchPanel = matchPanel;
		this.regexPanel = regexPanel;
		this.headerPanel = headerPanel;
		this.matchLabel = matchLabel;
		this.regexLabel = regexLabel;
	}
	
	public final void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Every type shows "Replace" except Add Header, which shows "New".
			String headerPanelTitle = "Replace";
			
			if (e.getItem() == "Add Header") {
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, true);
				
				headerPanelTitle = "New";
			}
			else if (e.getItem() == "Remove Header") {
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, false);
			}
			else if (e.getItem() == "Host" || e.getItem() == "Path" || e.getItem() == "URL" || e.getItem() == "Response Status") {
				rulePanel.setPanelEnabled(matchPanel, false);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, true);
				matchLabel.setEnabled(false);
				rulePanel.matchHeader.setEnabled(false);
				rulePanel.regexHeader.setEnabled(false);
				regexLabel.setEnabled(false);
				rulePanel.newHeader.setEnabled(false);
			}
			else if (e.getItem() == "Body") {
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, true);
				
				matchLabel.setEnabled(false);
				rulePanel.matchHeader.setEnabled(false);
				rulePanel.regexHeader.setEnabled(false);
				regexLabel.setEnabled(false);
				rulePanel.newHeader.setEnabled(false);
			}
			else if (e.getItem() == "Add Query Param" || e.getItem() == "Modify Query Param") {
				rulePanel.setPanelEnabled(matchPanel, false);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, true);
			}
			else if (e.getItem() == "Remove Query Param") {
				rulePanel.setPanelEnabled(matchPanel, false);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, false);
			}
			else {
				rulePanel.setPanelEnabled(matchPanel, true);
				rulePanel.setPanelEnabled(regexPanel, true);
				rulePanel.setPanelEnabled(headerPanel, true);
			}
			
			// Runs for every selected type, so a "New" title left by Add Header is reset to
			// "Replace".
			UIUtils.setPanelTitle(headerPanel, headerPanelTitle);
		}
	}
}
