/*
 * Tree table for the multipart editor that widens the first three columns before each layout and
 * gives the fourth column whatever width is left.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class MultipartTreeTable extends JTreeTable {
    final MultipartBodyEditor editor;
    
    MultipartTreeTable(MultipartBodyEditor editor, TreeTableModel model) {
        super(model);
        this.editor = editor;
    }

    @Override
    public void doLayout() {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.growColumnWidth(this, 1, 5);
        TableUtils.growColumnWidth(this, 2, 5);
        TableUtils.fillRemainingWidth(this, 3);
        // The widths are adjusted before the base layout runs, so it lays out the table with them.
        super.doLayout();
    }
}
