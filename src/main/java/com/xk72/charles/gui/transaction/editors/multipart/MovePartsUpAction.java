/*
 * Popup-menu action that moves each selected part one row up, except for selected rows already
 * packed together at the top.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;

class MovePartsUpAction extends AbstractAction {
    final int[] selectedRows;
    final MultipartBodyModel model;
    final MultipartBodyEditorPopupMenu menu;
    
    MovePartsUpAction(MultipartBodyEditorPopupMenu menu, String text,  int[] rows, MultipartBodyModel model) {
        super(text);
        this.menu = menu;
        this.selectedRows = rows;
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Sorts the selection array in place so rows are handled top-down.
        Arrays.sort(selectedRows);
        for (int i = 0; i < selectedRows.length; i++) {
            int row = selectedRows[i];
            // A row moves only when it is below its packed position i; for {0,1,3}, rows 0 and 1
            // stay and row 3 moves to 2.
            if (row > i) {
                MultipartNameValue value = (MultipartNameValue) menu.table.getValueAt(row, 0);
                model.moveUp(row, value);
            }
        }
    }
}
