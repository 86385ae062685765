/*
 * Shows the parameters of a FormParser as a two-column table of name and value, where each row is
 * a NameValuePair taken from the parser's parameter list. Edits are written straight into those
 * pair objects through setName and setValue.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.lib.FormParser;
import com.xk72.charles.lib.NameValuePair;

public class EditableURLEncodedParserTableModel extends AbstractRowsTableModel<NameValuePair> {

    public EditableURLEncodedParserTableModel(FormParser parser) {
        super(parser.getParameters());
    }

    @Override
    public int getColumnCount() {
        // Column 0 is the name and column 1 the value, and every method here maps indexes the same
        // way.
        return 2;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        // Any index other than 0 is labelled Value, so there is no bounds check.
        if (column == 0) {
            return "Name";
        } else {
            return "Value";
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        NameValuePair pair = getRowAt(rowIndex);

        if (columnIndex == 0) {
            return pair.getName();
        } else {
            return pair.getValue();
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell in both columns can be edited.
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        NameValuePair row = getRowAt(rowIndex);

        // A null row is ignored instead of failing, and so is any column other than 0 or 1. The
        // String cast works because getColumnClass reports String for all columns.
        if (row != null) {
            if (columnIndex == 0) {
                row.setName((String)aValue);
            } else if (columnIndex == 1) {
                row.setValue((String)aValue);
            }
        }
    }

    @Override
    public NameValuePair newRow() {
        return new NameValuePair();
    }
}
