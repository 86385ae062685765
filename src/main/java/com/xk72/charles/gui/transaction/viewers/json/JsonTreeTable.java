/*
 * Editable tree table for the JSON tree viewers. It sizes columns the same way as the JSON-RPC
 * table. When an edit starts, it moves focus into the editor component so typing goes straight to
 * the field.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTextField;

class JsonTreeTable extends JTreeTable {

    final AbstractJSONTreeViewer owner;

    JsonTreeTable(AbstractJSONTreeViewer viewer, TreeTableModel model) {
        super(model);
        this.owner = viewer;
    }

    @Override
    public void doLayout() {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.fillRemainingWidth(this, 2);
        super.doLayout();
    }

    @Override
    public boolean editCellAt(int row, int column, EventObject e) {
        // Returns false without touching focus when the superclass declines the edit.
        if (super.editCellAt(row, column, e)) {
            Component ed;
            // For a text field holding "abc" with its quotes, length 5, the caret goes to 4, just
            // before the closing quote. The length must exceed 1 so that a lone quote is not
            // counted as both ends.
            if ((ed = getEditorComponent()) != null) {
                ed.requestFocusInWindow();
                String value;
                // place the caret before the closing quote of a quoted string value
                if (((ed instanceof JTextField) && (value = ((JTextField) ed).getText()).length() > 1) && (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')) {
                    ((JTextField) ed).setCaretPosition(value.length() - 1);
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
