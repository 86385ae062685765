package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.FormPanelCustomizer;

/**
 * Opens the rule editor for a new rule, or for a copy of the rule being edited so that the table
 * keeps the original until the editor's change is applied.
 */
final class RulesTableListener implements FormPanelCustomizer<RewriteRule> {
    private final RewriteSetPanel panel;

    RulesTableListener(RewriteSetPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void newRow(RewriteRule newEntity, EditableTableModel<RewriteRule> tableModel) {
        panel.openRuleEditor(newEntity, -1);
    }

    @Override
    public final void editRow(int selectedRow, EditableTableModel<RewriteRule> tableModel) {
        panel.openRuleEditor(tableModel.getRowAt(selectedRow).clone(), selectedRow);
    }
}
