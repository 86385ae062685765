package com.xk72.charles.gui.lib.treetable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Tree table model over {@link DefaultTreeTableNode}s. Columns are added by name; the first column
 * is the tree and shows each node's name, the following columns show the node's values in order.
 */
public class DefaultTreeTableModel extends AbstractTreeTableModel {

    /**
     * Names and classes are added in pairs, so index i in both lists describes column i.
     */
    private final List<String> columnNames = new ArrayList<String>();
    private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

    public DefaultTreeTableModel(DefaultTreeTableNode root) {
        super(root);
    }

    public void addColumn(String name) {
        addColumn(name, Object.class);
    }

    public void addColumn(String name, Class<?> columnClass) {
        columnNames.add(name);
        columnClasses.add(columnClass);
    }

    public void setRoot(DefaultTreeTableNode root) {
        this.root = root;
        // A structure change at the new root makes views reload the whole tree.
        fireTreeStructureChanged(this, new Object[]{root}, null, null);
    }

    /**
     * Tells the views that node values, and the children below the root's children, have changed, so they are
     * drawn again. Each child of the root keeps its expanded state.
     */
    public void update() {
        // Fires one event per child of the root rather than one for the root itself. With no
        // children, nothing is fired.
        for (int i = 0; i < getChildCount(root); i++) {
            fireTreeStructureChanged(this, new Object[]{root, getChild(root, i)}, null, null);
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Column 0 always reports TreeTableModel.class so JTreeTable draws it as the tree. Any
        // class given for the first added column is ignored.
        if (column == 0) {
            return TreeTableModel.class;
        }
        return columnClasses.get(column);
    }

    @Override
    public Object getValueAt(Object node, int column) {
        // Nodes must be DefaultTreeTableNodes.
        DefaultTreeTableNode treeTableNode = (DefaultTreeTableNode) node;
        if (column == 0) {
            return treeTableNode.getName();
        }
        // Column 1 reads value 0, column 2 reads value 1, and so on. A value the node lacks reads
        // as null.
        return treeTableNode.getValue(column - 1);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Nodes must implement TreeNode.
        return ((TreeNode) parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((TreeNode) parent).getChildCount();
    }
}
