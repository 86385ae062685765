/*
 * Handles mouse presses on a table header. It keeps a flag on the table from press to release, and
 * on the popup trigger it builds a context menu. The menu offers to clear the sort, to add or
 * delete custom columns of extensible session tables, and to reset the column layout. It also has
 * one checkbox per column to show or hide that column. Each menu action is handed this listener so
 * that it can reach the table and the sorter.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RowSorter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

final class HeaderPopupListener extends MouseAdapter {
    final MemoryJTable table;
    final RowSorter sorter;

    HeaderPopupListener(MemoryJTable table, RowSorter rowSorter) {
        this.table = table;
        sorter = rowSorter;
    }

    public final void mousePressed(MouseEvent e) {
        // The flag is set on every press and stays true until the release, whether or not a popup
        // follows.
        table.resizingColumns = true;

        // Press and release are both checked because platforms differ on which of them is the
        // popup trigger. Consuming the event stops further handling of that click.
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        }
    }

    public final void mouseReleased(MouseEvent e) {
        table.resizingColumns = false;

        if (e.isPopupTrigger()) {
            showPopupMenu(e);
            e.consume();
        }
    }

    private void showPopupMenu(MouseEvent e) {
        final JPopupMenu menu = new JPopupMenu();

        if (sorter != null && table.sorted) {
            menu.add(new ClearSortAction(this, "Clear Sort"));
            menu.addSeparator();
        }

        TableModel model = table.getModel();
        if (model instanceof ExtensibleSessionSequenceTableModel) {
            ExtensibleSessionSequenceTableModel extensibleModel = (ExtensibleSessionSequenceTableModel) model;
            // The clicked view column is converted to a model index so that the comparison with
            // the base column count still holds after columns are reordered.
            int column = table.columnAtPoint(e.getPoint());
            column = table.convertColumnIndexToModel(column);

            menu.add(new NewCustomColumnAction(this, "New Custom Header Column", extensibleModel));

            // Model indexes at or past the base count are custom columns. For example, with 10
            // base columns, index 10 is deletable and index 9 is not.
            if (column >= extensibleModel.getBaseColumnCount()) {
                menu.add(new DeleteCustomColumnAction(this, "Delete Custom Column", extensibleModel, column));
            }

            menu.addSeparator();
        }

        if (table.columnStates != null && table.columnStates.isInitialised()) {
            menu.add(new ResetColumnsAction(this, "Reset Columns"));
            menu.addSeparator();
        }

        // Saved layout positions take precedence, then the model's initial positions. A negative
        // position marks a hidden column.
        final int[] initialPositions;
        if (table.columnStates.isInitialised()) {
            initialPositions = table.columnStates.positions;
        } else if (model instanceof ColumnLayoutSource) {
            initialPositions = ((ColumnLayoutSource) model).getInitialPositions();
        } else {
            initialPositions = null;
        }

        final TableColumnModel columnModel = table.getColumnModel();
        // Null entries are skipped. The index i also indexes initialPositions; a column added
        // after the layout was saved lies past its end and is shown.
        for (int i = 0; i < table.columns.length; i++) {
            if (table.columns[i] != null) {
                final TableColumn column = table.columns[i];
                final String columnName;
                // Layout-aware models supply a full column name. For other models the header value
                // is used, and it must be a String.
                if (model instanceof ColumnLayoutSource) {
                    columnName = ((ColumnLayoutSource) model).getColumnFullName(column.getModelIndex());
                } else {
                    columnName = (String) column.getHeaderValue();
                }
                final JCheckBoxMenuItem item = new JCheckBoxMenuItem(columnName, initialPositions == null || i >= initialPositions.length || initialPositions[i] >= 0);
                item.addItemListener(new ColumnVisibilityListener(this, columnModel, column));
                menu.add(item);
            }
        }

        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }

}
