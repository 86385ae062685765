/*
 * Builds the editor for one rewrite set: a name field, a host pattern table and a rules table, all
 * bound to the set passed in. A document listener pushes the name into the set on each edit. Rules
 * go straight into a table model over the set's rule list, so save() only copies the hosts back
 * and sets the name again. Editing a rule opens a non-modal sub-dialog whose change listener
 * writes the rule into the rules model at its row.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JLabel;
import javax.swing.JTextField;

class RewriteSetPanel extends SettingsPanel {

	private final RewriteSet set;
	final JTextField nameField = new JTextField();
	private final LocationsTableHelper hostsTable;
	final RewriteRulesTableModel rulesTableModel;

// TEST  //////////////////////////////////////////////////////////////////////
	
	private static void runSmokeTest() {
		final RewriteSetPanel panel = new RewriteSetPanel(new RewriteSet());
		panel.test();
	}

	
// CONTRUCCION  //////////////////////////////////////////////////////////////////////
	
	public RewriteSetPanel(RewriteSet set) {
		super("Rewrite Set");
		
		this.set = set;
		
		nameField.setText(set.getName());
		nameField.getDocument().addDocumentListener(new SetNameListener(this, set));
		
		// The model wraps the set's own rule list, which is why save() does not copy rules back.
		rulesTableModel = new RewriteRulesTableModel(set.getRules());
		SettingsTableEditor<RewriteRule> rulesTable = new SettingsTableEditor<>(rulesTableModel);
		rulesTable.getTable().setShowGrid(false);
		rulesTable.getTable().setRowSelectionAllowed(true);
		// Column 0 is capped at 30 pixels and column 1 at 60, leaving the remaining width to later
		// columns.
		rulesTable.getTable().getColumnModel().getColumn(0).setMaxWidth(30);
		rulesTable.getTable().getColumnModel().getColumn(1).setMaxWidth(60);
		
		rulesTable.setAddHandler(new RulesTableListener(this));

		setLayout(FormUtils.createDefaultFormLayout());
		
		add(new JLabel("Name:"), "label");
		add(nameField);
		
		this.hostsTable = new LocationsTableHelper(set.getHosts().getLocationPatterns());
		hostsTable.addTo(this, "span,grow");
		
		rulesTable.addTo(this, "span,grow");
	}
	
	
	
	/**
	 * row is the table index to replace; -1 makes the dialog's listener append the rule as a new
	 * row instead.
	 */
	void openRuleEditor(RewriteRule rule, final int row) {
		RewriteRulePanel rulePanel = new RewriteRulePanel();
		rulePanel.setRule(rule);
		SettingsDialog$SubSettingsDialog ruleDialog = new SettingsDialog$SubSettingsDialog(this, "Rewrite Rule", rulePanel);
		ruleDialog.addChangeListener(new RuleDialogListener(this, row, rule));
		ruleDialog.setModal(false);
		ruleDialog.setVisible(true);
	}
		
	@Override
	public boolean save() {
		// Commits any in-progress cell edit so a host pattern still being typed is in the model
		// before its rows are read.
		TableUtils.stopAllCellEditing(hostsTable.getTable());
		
		set.setName(nameField.getText());
		set.setHosts(new LocationPatternConfiguration(hostsTable.getModel().getRows()));
		
		// rule table already set on model
		
		return true;
	}

}
