/*
 * Shows a Fields collection as a Name and Value table, one row per field in the order Fields
 * numbers them. Rows are read from Fields on every call, so nothing is copied.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.proxy.Fields;

import javax.swing.table.AbstractTableModel;

/**
 * Two-column Name / Value table of header fields, one row per field in header order, duplicates
 * included.
 */
final class HeaderTableModel extends AbstractTableModel {
    /**
     * Held by reference; row count and cells come from it each time the table asks.
     */
    private final Fields fields;

    HeaderTableModel(Fields fields) {
        this.fields = fields;
    }

    @Override
    public final int getRowCount() {
        return fields.getFieldCount();
    }

    @Override
    public final int getColumnCount() {
        return 2;
    }

    @Override
    public final String getColumnName(int column) {
        return column == 0 ? "Name" : "Value";
    }

    @Override
    public final Class<?> getColumnClass(int column) {
        return String.class;
    }

    @Override
    public final Object getValueAt(int row, int column) {
        // Every column other than 0 is treated as the value column.
        return column == 0 ? fields.getFieldName(row) : fields.getFieldValue(row);
    }
}
