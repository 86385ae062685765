/*
 * Turns the JSON body viewer into an editor by swapping in EditableModel and writing the tree back
 * on apply. createViewer records the transaction and body index, and keeps the tree table when the
 * body parsed. applyFilter later commits any open cell edit, serialises the root node and stores
 * the result with setBodyText. Editing a leaf cell replaces that node in its parent with a freshly
 * parsed value, keeping its position and, in an object, its key. clear drops the stored
 * transaction and table, so a later apply writes nothing.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.json.JSONTreeModel;
import com.xk72.charles.gui.transaction.viewers.json.JsonArrayNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonBodyViewer;
import com.xk72.charles.gui.transaction.viewers.json.JsonKeyValueNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONNullNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonObjectNode;
import com.xk72.charles.gui.transaction.viewers.json.JsonPrimitiveNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;
import com.xk72.json.JSONUtils;

import java.awt.Container;

import org.json.JSONException;

/**
 * JSON tree of a body whose values can be edited in place. A value is typed as JSON text; text that
 * does not parse is taken as a string. Applying writes the edited tree back as the body.
 */
public final class JsonBodyEditor extends JsonBodyViewer {

    private Transaction transaction;
    private int index;
    private JTreeTable treeTable;

    public JsonBodyEditor() {
        asyncLoading = false;
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int index) {
        // Kept for applyFilter, which writes back to the same transaction and body index.
        this.transaction = transaction;
        this.index = index;
        final ViewerComponent viewerComponent = super.createViewer(transaction, index);
        // A body that does not parse shows the error view, and then there is nothing to apply.
        this.treeTable = viewerComponent != null && viewerComponent.getPrimary() instanceof JTreeTable ? (JTreeTable) viewerComponent.getPrimary() : null;
        return viewerComponent;
    }

    @Override
    protected JSONTreeModel createModel(Object rootObject) {
        // Every tree this viewer builds uses the editable model.
        return new EditableModel(rootObject);
    }

    @Override
    public void clear() {
        super.clear();
        transaction = null;
        treeTable = null;
    }

    @Override
    public boolean applyFilter(boolean silent) {
        // When the base class refuses the apply, nothing is written and false is passed on.
        if (!super.applyFilter(silent)) {
            return false;
        }
        if (transaction != null && treeTable != null) {
            // Commits a cell that is still being edited, so its value is in the model before the
            // root is read.
            TableUtils.stopAllCellEditing((Container) treeTable);
            final JsonNode root = (JsonNode) treeTable.getTree().getModel().getRoot();
            // The whole tree is serialised from the root, so every edit made since loading goes
            // into a single body write.
            setBodyText(transaction, index, root.getValueText());
        }
        return true;
    }

    /**
     * The viewer's model with an editable value column on the leaf values.
     */
    private static final class EditableModel extends JSONTreeModel {

        EditableModel(Object rootObject) {
            super(rootObject);
        }

        @Override
        protected Object getNodeValue(Object element) {
            // Leaves show their JSON text, so a string is edited with its quotes.
            return isValueNode(element) ? ((JsonNode) element).getValueText() : super.getNodeValue(element);
        }

        @Override
        public boolean isCellEditable(Object node, int column) {
            // Only column 2 of a leaf is editable; names and container rows stay read-only.
            return column == 2 && isValueNode(node);
        }

        @Override
        public void setValueAt(Object aValue, Object node, int column) {
            // A null value, or a cell that is not editable, leaves the tree unchanged.
            if (!isCellEditable(node, column) || aValue == null) {
                return;
            }
            final Object value = parseValue(aValue.toString());
            final JsonNode jsonNode = (JsonNode) node;
            final JsonNode parent = jsonNode.getParent();
            // The index is read before the node is removed, so the new value goes back into the
            // same slot.
            final int childIndex = jsonNode.getIndex();
            // A primitive parent holds the value itself. It takes the new value, drops its cached
            // child and reloads it, and listeners are told that this child changed.
            if (parent instanceof JsonPrimitiveNode) {
                ((JsonPrimitiveNode) parent).setValue2(value);
                parent.clearChild(childIndex);
                fireTreeNodesChanged(this, parent.getPath(), new int[]{childIndex}, new Object[]{parent.loadChild(childIndex)});
                return;
            }
            // Removing first and then inserting at the old index replaces the node in place. In an
            // object the old key is reused; any other parent is treated as an array.
            jsonNode.remove();
            if (parent instanceof JsonObjectNode) {
                ((JsonObjectNode) parent).insertProperty(jsonNode.getKey(), childIndex, value);
            } else {
                ((JsonArrayNode) parent).insert(childIndex, value);
            }
        }

        private static boolean isValueNode(Object node) {
            // A parent is required, so the root itself is never an editable value cell, even when
            // the body is a single value.
            return (node instanceof JsonKeyValueNode || node instanceof JSONNullNode) && ((JsonNode) node).getParent() != null;
        }

        private static Object parseValue(String text) {
            try {
                // Text that JSONUtils.parse rejects with a JSONException is kept as the string
                // typed, so an entry that does not parse never fails the edit.
                return JSONUtils.parse(text);
            } catch (JSONException e) {
                return text;
            }
        }
    }
}
