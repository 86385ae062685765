package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.List;

/**
 * The rules of a rewrite set: an active check box, the rule type and a summary of what it matches
 * and what it puts in its place. Only the check box is edited in the table; the rest in the rule
 * editor.
 */
final class RewriteRulesTableModel extends AbstractRowsTableModel<RewriteRule> {

    RewriteRulesTableModel(List<RewriteRule> rules) {
        super(rules);
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case 0:
            return "";
        case 1:
            return "Type";
        default:
            return "Action";
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 0;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        RewriteRule rule = rows.get(rowIndex);
        switch (columnIndex) {
        case 0:
            return Boolean.valueOf(rule.isActive());
        case 1:
            return rule.getRuleTypeDescription();
        default:
            return rule.getMatchAndNewDescription();
        }
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            rows.get(rowIndex).setActive(Boolean.TRUE.equals(value));
            setDirty();
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @Override
    public RewriteRule newRow() {
        return new RewriteRule().active(true);
    }
}
