package com.xk72.charles.tools.rewrite;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the Export button while at least one set is selected.
 */
final class SelectionButtonListener implements ListSelectionListener {
    private final RewriteSetsTable table;
    private final JButton exportButton;

    SelectionButtonListener(RewriteSetsTable table, JButton exportButton) {
        this.table = table;
        this.exportButton = exportButton;
    }

    @Override
    public final void valueChanged(ListSelectionEvent e) {
        exportButton.setEnabled(table.getTable().isEnabled() && table.getTable().getSelectedRowCount() > 0);
    }
}
