package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.TreeSetup;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Tree table showing one side of a compare; each row that differs from the row beside it has the
 * colour of its DiffTree state.
 */
public class DiffJTreeTable extends JTreeTable {

    public DiffJTreeTable(DiffTree diffTree) {
        super(diffTree);
    }

    /**
     * Call once the table is set up: stripes are turned off, as they would hide the row colours,
     * and every row is expanded, so the differences show and the rows of both sides line up.
     */
    public void prepareStyle() {
        // Setting a client property to null removes it, which turns the style off.
        putClientProperty("Quaqua.Table.style", null);
        getTree().putClientProperty("Quaqua.Tree.style", null);
        // Both sides must expand the same way, or row n would no longer face row n.
        TreeSetup.expandAll(getTree(), true);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        // the tree column is coloured by its own renderer
        if (!isRowSelected(row) && getColumnClass(column) != TreeTableModel.class) {
            Color color = null;
            TreePath path = getTree().getPathForRow(row);
            if (path != null && path.getLastPathComponent() instanceof DiffTree.Node) {
                color = ((DiffTree.Node) path.getLastPathComponent()).getState().getColor();
            }
            // A row with no state colour is reset to the table background, because the renderer
            // keeps the last colour it was given.
            component.setBackground(color != null ? color : getBackground());
        }
        return component;
    }
}
