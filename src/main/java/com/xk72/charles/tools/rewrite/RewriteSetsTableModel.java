package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.util.List;

/**
 * The rewrite sets: an active check box and the set's name, both editable in the table.
 */
final class RewriteSetsTableModel extends AbstractRowsTableModel<RewriteSet> {

    /**
     * The table edits copies of the sets, so the configuration changes only when the settings are
     * saved, and Cancel leaves it as it was.
     */
    RewriteSetsTableModel(List<RewriteSet> sets) {
        for (RewriteSet set : sets) {
            rows.add(set.deepClone());
        }
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnIndex == 0 ? Boolean.class : String.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        RewriteSet set = rows.get(rowIndex);
        return columnIndex == 0 ? Boolean.valueOf(set.isActive()) : set.getName();
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        RewriteSet set = rows.get(rowIndex);
        if (columnIndex == 0) {
            set.setActive(Boolean.TRUE.equals(value));
        } else {
            set.setName((String) value);
        }
        setDirty();
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * A new set is active and applies to all hosts until some are added.
     */
    @Override
    public RewriteSet newRow() {
        return new RewriteSet().name("Untitled Set").active(true);
    }
}
