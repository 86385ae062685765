package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

/**
 * Move-up action: the selection is replaced by the rows' new positions so it follows the moved
 * rows.
 */
class AddRemoveUpDownTableHelper$1 extends AbstractAction {

    final JTable table;

    AddRemoveUpDownTableHelper$1(JTable jtable) {
        super();
        table = jtable;
    }

    public void actionPerformed(ActionEvent e) {
        int selected[] = table.getSelectedRows();
        selected = ((EditableTableModel) table.getModel()).moveRows(selected, -1);
        table.getSelectionModel().clearSelection();
        int moved[] = selected;
        int length = moved.length;
        for (int j = 0; j < length; j++) {
            int row = moved[j];
            table.getSelectionModel().addSelectionInterval(row, row);
        }

    }
}
