/*
 * Context menu for the multipart editor's tree table, filled on each prepare from the table's
 * current model and selection.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;

public class MultipartBodyEditorPopupMenu extends com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu {
    final JTreeTable table;
    
    public MultipartBodyEditorPopupMenu(Transaction transaction, JTreeTable table) {
        super(transaction);
        this.table = table;
    }

    @Override
    protected void prepare(MouseEvent event) {
        // Assumes the tree's model is the MultipartBodyModel that the editor installed; any other
        // model makes this cast fail.
        MultipartBodyModel model = (MultipartBodyModel) table.getTree().getModel();
        int[] selectedRows = table.getSelectedRows();

        add(new AddTextPartAction(this, "Add Text Part", model));
        add(new AddFilePartAction(this, "Add File Part", model));
        
        // Delete and move items appear only when rows are selected; all three share one selection
        // array, which the move actions sort in place.
        if (selectedRows != null && selectedRows.length > 0) {
            add(new DeletePartsAction(this, "Delete Part", selectedRows, model));
            add(new MovePartsUpAction(this, "Move Up", selectedRows, model));
            add(new MovePartsDownAction(this, "Move Down", selectedRows, model));
        }
    }
}
