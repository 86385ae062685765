/*
 * Renders a table cell through a wrapped renderer. A null value is shown as the text "No
 * Certificate" in red, and any other value is shown by the wrapped renderer with its foreground
 * reset.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

final class CertificateCellRenderer implements TableCellRenderer {
    private TableCellRenderer renderer;
    private ClientSSLCertificatesSettingsPanel clientPanel;

    CertificateCellRenderer(ClientSSLCertificatesSettingsPanel clientPanel, TableCellRenderer tableCellRenderer) {
        this.renderer = tableCellRenderer;
    }

    @Override
    public final Component getTableCellRendererComponent(JTable jTable, Object object, boolean isSelected, boolean hasFocus, int row, int column) {
        Component missingComponent;
        if (object != null) {
            Component cellRendererComponent = this.renderer.getTableCellRendererComponent(jTable, object, isSelected, hasFocus, row, column);
            // A null foreground lets the component fall back to its inherited colour. It also
            // undoes the red set below if the wrapped renderer hands back the same component for a
            // later cell.
            cellRendererComponent.setForeground(null);
            return cellRendererComponent;
        }
        missingComponent = this.renderer.getTableCellRendererComponent(jTable, "No Certificate", isSelected, hasFocus, row, column);
        missingComponent.setForeground(Color.RED);
        return missingComponent;
    }

}
