/*
 * Tree table model that makes the value column of property rows editable. Edits are handed to the
 * row's own writeValue. Every other cell keeps the base model's behaviour.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;

final class PropertyTreeTableModel extends DefaultTreeTableModel {

    private AuthorizationEditor owner;

    PropertyTreeTableModel(final AuthorizationEditor owner, final DefaultTreeTableNode root) {
        super(root);
    }

    @Override
    public final boolean isCellEditable(Object node, int columnIndex) {
        // Column 1 is the second, zero-based column. For example, column 1 of a property row is
        // editable, and column 0 defers to the base model.
        if (node instanceof PropertyTreeTableNode && columnIndex == 1) {
            return true;
        }

        return super.isCellEditable(node, columnIndex);
    }

    @Override
    public final void setValueAt(Object value, Object node, int columnIndex) {
        // Values set on non-property nodes are dropped without any effect.
        if (node instanceof PropertyTreeTableNode) {
            try {
                ((PropertyTreeTableNode)node).writeValue(value);
            } catch (EditorException ex) {
                // rejected values leave the node unchanged
            }
        }
    }

}
