package com.xk72.charles.gui.lib.treetable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A named tree node with one value per value column, for a {@link DefaultTreeTableModel}. The name
 * shows in the tree column and the values in the columns after it.
 */
public class DefaultTreeTableNode extends DefaultMutableTreeNode {

    private String name;
    /**
     * Index 0 belongs to the first column after the tree column.
     */
    private Object[] values;

    public DefaultTreeTableNode() {
        // No name and no values.
        this(null);
    }

    public DefaultTreeTableNode(String name) {
        this(name, new Object[0]);
    }

    public DefaultTreeTableNode(String name, Object value) {
        this(name, new Object[]{value});
    }

    public DefaultTreeTableNode(String name, Object[] values) {
        this.name = name;
        // The array is stored, not copied, until setValue has to grow it.
        this.values = values;
    }

    public String getName() {
        return name;
    }

    /**
     * Sets the value of the first value column.
     */
    public void setValue(Object value) {
        setValue(0, value);
    }

    public Object getValue(int index) {
        // Indexes past the end read as null instead of failing, so nodes can have fewer values
        // than the model has columns.
        return index < values.length ? values[index] : null;
    }

    public void setValue(int index, Object value) {
        if (index >= values.length) {
            // Grows only to fit the index. With 2 values, setValue(4, v) gives 5 slots, and slots
            // 2 and 3 stay null.
            Object[] grown = new Object[index + 1];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
        }
        values[index] = value;
    }

    /**
     * True when the node has no children.
     */
    public boolean isEmpty() {
        return getChildCount() == 0;
    }

    @Override
    public String toString() {
        // The name may be null, so toString may return null.
        return name;
    }
}
