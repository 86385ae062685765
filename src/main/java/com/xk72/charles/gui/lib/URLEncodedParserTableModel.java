/*
 * Read-only two-column table over the parameters of a form parser, with one row per parameter
 * showing its name and value.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.FormParser;

import javax.swing.table.AbstractTableModel;

public class URLEncodedParserTableModel extends AbstractTableModel {
    private final FormParser parser;

    public URLEncodedParserTableModel(FormParser parser) {
        this.parser = parser;
    }

    public int getColumnCount() {
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        // Any column other than 0 is labelled Value, matching getValueAt.
        return column == 0 ? "Name" : "Value";
    }

    public int getRowCount() {
        return parser.getParameterCount();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index is passed straight to the parser, so the rows follow the parser's
        // parameter order.
        return columnIndex == 0 ? parser.getParameter(rowIndex).getName() : parser.getParameter(rowIndex).getValue();
    }
}
