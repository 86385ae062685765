package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes the parts in the rows that were selected when the menu was built. The rows are fixed at
 * construction.
 */
class DeletePartsAction extends AbstractAction {
    final int[] selectedRows;
    final MultipartBodyModel model;
    final MultipartBodyEditorPopupMenu menu;

    DeletePartsAction(MultipartBodyEditorPopupMenu menu, String text, int[] rows, MultipartBodyModel model) {
        super(text);
        this.menu = menu;
        this.selectedRows = rows;
        this.model = model;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Each part is looked up by row before any removal, then removed by identity. Later rows
        // can shift after an earlier removal, so all lookups are done first.
        MultipartNameValue[] values = new MultipartNameValue[selectedRows.length];
        // Column 0 of each row holds the part itself.
        for (int i = 0; i < selectedRows.length; i++) {
            values[i] = (MultipartNameValue) menu.table.getValueAt(selectedRows[i], 0);
        }
        for (MultipartNameValue value : values) {
            model.removePart(value);
        }
    }
}
