/*
 * Tree-table model that lets map keys (column 0) and scalar values (column 2) be edited, and
 * routes each typed string into the matching protobuf node. setValueAt changes the nodes in place
 * and reports any failure through the application error dialog instead of throwing. getRootValue
 * hands the decoded root back so the tree editor can serialize it.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.protobuf.TypeResolver;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.MessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufFieldValue;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufTreeModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ScalarValueNode;

public final class ProtocolBuffersTreeTableModel extends ProtobufTreeModel
{
    public ProtocolBuffersTreeTableModel(final TypeResolver settings)
    {
        super(settings, false);
    }

    @Override
    public final boolean isCellEditable(final Object node, final int column)
    {
        // Scalar values can be edited in column 2. Column 0 can be edited only for a key: a scalar
        // inside a map entry, or a message node that is a map node. Every other cell is read-only.
        if (node instanceof ScalarValueNode && column == 2)
            return true;
        else if (node instanceof ScalarValueNode && ((ScalarValueNode) node).isInMapEntry() && column == 0)
            return true;
        else if (node instanceof MessageNode && ((MessageNode) node).isMapNode() && column == 0)
            return true;
        else
            return false;
    }

    @Override
    public final void setValueAt(final Object aValue, final Object node, final int column)
    {
        if (node instanceof ScalarValueNode)
        {
            if (column == 0)
            {
                try
                {
                    // The cast assumes a scalar key's parent is a MapFieldNode. If it is not, the
                    // ClassCastException is caught below and reported.
                    final MapFieldNode mapField = (MapFieldNode) ((ScalarValueNode) node).getParent();
                    // This call comes before any change, so if it throws, the node text, the
                    // children and the field-set state all stay as they were.
                    com.google.protobuf.yHTo.VPvq(mapField.getKeyField(), (String) aValue); // checks the value against the key field's type
                    ((ScalarValueNode) node).setText((String) aValue);
                    // The map's children are rebuilt after the key text changes, then the key
                    // field is marked as set.
                    mapField.rebuildChildren();
                    mapField.markFieldSet(((ScalarValueNode) node).getFieldDescriptor());
                } catch (final Exception e)
                {
                    CharlesContext.getInstance().error("An error occurred updating the key value: " + e.getMessage());
                }
            }
            if (column == 2)
            {
                try
                {
                    ((ScalarValueNode) node).setValue((String) aValue);
                } catch (final Exception e)
                {
                    CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                }
            }
        }
        // Map entries whose value is a message have their key shown on the MessageNode row, so the
        // same validate, set, rebuild and mark steps apply to it.
        if (node instanceof MessageNode && column == 0)
        {
            try
            {
                // If we're editing the key for a message node (which holds a map entry) we update
                // the root of the map message and its key
                final MapFieldNode mapField = (MapFieldNode) ((MessageNode) node).getParent();
                com.google.protobuf.yHTo.VPvq(mapField.getKeyField(), (String) aValue); // checks the value against the key field's type
                ((MessageNode) node).setText((String) aValue);
                mapField.rebuildChildren();
                mapField.markFieldSet(((MessageNode) node).getFieldDescriptor());
            } catch (final Exception e)
            {
                CharlesContext.getInstance().error("An error occurred updating the key value: " + e.getMessage());
            }
        }
    }

    /**
     * The tree editor casts the result to a list of messages for delimited bodies and to a single
     * Message otherwise. A root that is not a ProtobufFieldValue throws IllegalStateException.
     */
    public final Object getRootValue()
    {
        final Object root = getRoot();
        if (root instanceof ProtobufFieldValue)
            return ((ProtobufFieldValue) root).getValue();
        else
            throw new IllegalStateException("Root node must be a ContentNode");
    }
}
