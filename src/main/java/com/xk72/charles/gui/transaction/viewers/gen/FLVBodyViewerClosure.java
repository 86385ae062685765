/*
 * A table model linked to an FlvBodyViewer whose cells are all read-only, since isCellEditable
 * returns false for every row and column.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

class FLVBodyViewerClosure extends DefaultTableModel {
    final FlvBodyViewer viewer;

    FLVBodyViewerClosure(FlvBodyViewer flvbodyviewer) {
        super();
        viewer = flvbodyviewer;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
