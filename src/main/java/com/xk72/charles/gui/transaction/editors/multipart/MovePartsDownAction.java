/*
 * Popup-menu action that moves each selected part one row down, except for selected rows already
 * packed together at the bottom.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;

class MovePartsDownAction extends AbstractAction {
    final int[] selectedRows;
    final MultipartBodyModel model;
    final MultipartBodyEditorPopupMenu menu;
    
    MovePartsDownAction(MultipartBodyEditorPopupMenu menu, String text,  int[] rows, MultipartBodyModel model) {
        super(text);
        this.menu = menu;
        this.selectedRows = rows;
        this.model = model;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // offset is the row the first selected row would hold if all selections sat at the bottom,
        // so 5 rows with 2 selected gives 3.
        int offset = menu.table.getRowCount() - selectedRows.length;
        Arrays.sort(selectedRows);
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            int row = selectedRows[i];
            // Rows are handled bottom-up so the lowest selection moves first and frees the slot
            // for the one above it; with 6 rows and {3,4}, row 4 goes to 5 and then row 3 goes to
            // 4, while with 5 rows {3,4} both stay.
            if (row < (i + offset)) {
                MultipartNameValue value = (MultipartNameValue) menu.table.getValueAt(row, 0);
                model.moveDown(row, value);
            }
        }
    }
}
