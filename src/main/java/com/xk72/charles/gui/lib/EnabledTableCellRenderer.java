/*
 * Wraps table and header renderers so that each rendered cell takes the table's enabled state,
 * which makes a disabled table draw its cells and header as disabled. The static helpers put the
 * wrapper in place of the renderer that is already installed.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public final class EnabledTableCellRenderer implements TableCellRenderer {
    private final TableCellRenderer delegate;

    private EnabledTableCellRenderer(TableCellRenderer delegate) {
        this.delegate = delegate;
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        final Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The state is set on every call, so a change to the table's enabled flag shows the next
        // time a cell is rendered.
        component.setEnabled(table.isEnabled());
        return component;
    }

    public static void wrapDefaultRenderer(JTable table, Class<?> columnClass) {
        final TableCellRenderer renderer;
        // If the column class has no default renderer, nothing is wrapped.
        if ((renderer = table.getDefaultRenderer(columnClass)) != null) {
            table.setDefaultRenderer(columnClass, new EnabledTableCellRenderer(renderer));
        }
    }

    public static void wrapHeaderRenderer(JTable table) {
        if (table.getTableHeader() != null) {
            final TableCellRenderer delegate = table.getTableHeader().getDefaultRenderer();
            final EnabledTableCellRenderer renderer = new EnabledTableCellRenderer(delegate);
            table.getTableHeader().setDefaultRenderer(renderer);
            // Header cells are re-rendered only when the header repaints, so a listener on the
            // table's enabled property triggers that refresh.
            table.addPropertyChangeListener("enabled", new HeaderRepaintListener(table));
        }
    }
}
