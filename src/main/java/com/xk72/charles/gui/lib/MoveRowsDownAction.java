/*
 * Moves the table's selected rows one place down through the model's moveRows, then reselects the
 * indices it returns, so the selection follows the rows. The table's model has to implement
 * EditableTableModel for the cast to succeed.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class MoveRowsDownAction extends AbstractAction {

    final JTable table;

    MoveRowsDownAction(JTable jtable) {
        super();
        table = jtable;
    }

    public void actionPerformed(ActionEvent e) {
        int selected[] = table.getSelectedRows();
        selected = ((EditableTableModel) table.getModel()).moveRows(selected, 1);
        table.getSelectionModel().clearSelection();
        for (int j = 0; j < selected.length; j++) {
            int row = selected[j];
            table.getSelectionModel().addSelectionInterval(row, row);
        }

    }
}
