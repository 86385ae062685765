/*
 * A column-state-remembering table linked to an FlvBodyViewer whose layout gives column 0 a set
 * width through setColumnWidth and lets column 1 take the remaining width.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.table.TableModel;

class FlvNameValueTable extends MemoryJTable {
    final FlvBodyViewer viewer;

    FlvNameValueTable(FlvBodyViewer flvbodyviewer, TableModel tablemodel, String s) {
        super(tablemodel, s);
        viewer = flvbodyviewer;
    }

    @Override
    protected void layoutColumns() {
        TableUtils.setColumnWidth(this, 0, 5);
        TableUtils.fillRemainingWidth(this, 1);
    }
}
