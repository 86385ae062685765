package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

/**
 * Tree table for an AMF model: the name and type columns are sized to their content and the
 * value column takes the remaining width.
 */
class AmfTreeTable extends JTreeTable {

    AmfTreeTable(TreeTableModel model) {
        super(model);
    }

    @Override
    public void doLayout() {
        // The widths are set before super.doLayout, so this same layout pass already uses them.
        TableUtils.growColumnWidth(this, 0, 5);
        TableUtils.growColumnWidth(this, 1, 5);
        TableUtils.fillRemainingWidth(this, 2);
        super.doLayout();
    }
}
