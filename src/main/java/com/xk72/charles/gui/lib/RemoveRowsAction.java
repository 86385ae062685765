/*
 * Removes those selected table rows that the model reports as removable, then restores the
 * selection on the remaining rows at their shifted indices.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class RemoveRowsAction extends AbstractAction {

    final JTable table;

    RemoveRowsAction(String s, JTable jtable) {
        super(s);
        table = jtable;
    }

    public void actionPerformed(ActionEvent e) {
        // Ends any cell edit in progress before rows change underneath the editor.
        TableCellEditor cellEditor = table.getCellEditor();
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
        }
        int selected[] = table.getSelectedRows();
        int toRemove[] = null;
        int count = 0;
        // While every row so far is removable, the selection array itself is used. A new array is
        // made only at the first non-removable row, copying the rows before it. For example,
        // selected [1, 2, 4] with row 2 not removable gives toRemove [1, 4].
        for (int j = 0; j < selected.length; j++) {
            if (!((EditableTableModel) table.getModel()).isRemovable(selected[j])) {
                if (toRemove == null) {
                    toRemove = new int[selected.length - 1];
                    System.arraycopy(selected, 0, toRemove, 0, j);
                    count = j;
                }
            } else if (toRemove != null) {
                toRemove[count++] = selected[j];
            }
        }

        if (toRemove == null) {
            toRemove = selected;
        } else if (count < toRemove.length) {
            int trimmed[] = new int[count];
            System.arraycopy(toRemove, 0, trimmed, 0, count);
            toRemove = trimmed;
        }
        if (toRemove.length > 0) {
            int previousSelection[] = table.getSelectedRows();
            table.clearSelection();
            ((EditableTableModel) table.getModel()).removeRows(selected, toRemove);
            // reselect the rows that remain, shifted up by the removed rows above them
            label0:
            for (int l = 0; l < previousSelection.length; l++) {
                // A previously selected row that was itself removed is skipped by the labelled
                // continue. Any other row moves up by the number of removed rows above it. For
                // example, with selection [1, 3, 4, 5] and removed rows [1, 4], row 3 becomes 2
                // and row 5 becomes 3.
                int row = previousSelection[l];
                int shift = 0;
                for (int m = 0; m < toRemove.length; m++) {
                    int removedRow = toRemove[m];
                    if (removedRow != row) {
                        if (removedRow < row) {
                            shift++;
                        }
                        continue;
                    }
                    continue label0;
                }

                // Toggling on a cleared selection adds each row rather than replacing the rows
                // already reselected.
                table.changeSelection(row - shift, 0, true, false);
            }

        }
    }
}
