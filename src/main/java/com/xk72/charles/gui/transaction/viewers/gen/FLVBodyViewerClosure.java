package com.xk72.charles.gui.transaction.viewers.gen;

import javax.swing.table.DefaultTableModel;

/**
 * A table model whose cells can never be edited.
 */
class FLVBodyViewerClosure extends DefaultTableModel {
    final FLVBodyViewer viewer;

    FLVBodyViewerClosure(FLVBodyViewer flvbodyviewer) {
        super();
        viewer = flvbodyviewer;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
