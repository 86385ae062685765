package com.xk72.charles.tools.rewrite;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;

/**
 * Keeps the Import and Export buttons in step with the sets table being enabled; Export also
 * needs a selected set.
 */
final class EnabledPropertyListener implements PropertyChangeListener {
    private final RewriteSetsTable table;
    private final JButton importButton;
    private final JButton exportButton;

    EnabledPropertyListener(RewriteSetsTable table, JButton importButton, JButton exportButton) {
        this.table = table;
        this.importButton = importButton;
        this.exportButton = exportButton;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        boolean enabled = table.getTable().isEnabled();
        importButton.setEnabled(enabled);
        exportButton.setEnabled(enabled && table.getTable().getSelectedRowCount() > 0);
    }
}
