package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, for display in a {@link JTreeTable}. The column
 * whose class is <code>TreeTableModel.class</code> is drawn as the tree itself.
 */
public interface TreeTableModel extends TreeModel {

    int getColumnCount();

    String getColumnName(int column);

    /**
     * Returning TreeTableModel.class for a column makes that column draw the tree; every other
     * column is a plain cell.
     */
    Class<?> getColumnClass(int column);

    /**
     * Cells are addressed by a node of this tree, not by a table row.
     */
    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
