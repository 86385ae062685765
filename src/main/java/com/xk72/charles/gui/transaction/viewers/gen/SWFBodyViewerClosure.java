/*
 * Tree table that sizes its columns before each standard layout, growing column 0 through
 * growColumnWidth with 5 and giving column 1 the rest.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

class SWFBodyViewerClosure extends JTreeTable {
    SWFBodyViewerClosure(SwfBodyViewer swfBodyViewer, TreeTableModel treeTableModel) {
        super(treeTableModel);
    }

    @Override
    public void doLayout() {
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.fillRemainingWidth(this, 1);
        super.doLayout();
    }
}
