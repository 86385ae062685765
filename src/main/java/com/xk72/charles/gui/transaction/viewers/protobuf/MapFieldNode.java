/*
 * Shows a protobuf map field as a node whose children are the map's values, with each child's text
 * standing for its key. Entries passed at construction become children through the model's
 * createNode, and addEntry appends one more. getValue turns a child back into one entry message by
 * reading the key from the child's text and the value from the child itself.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;

import java.util.List;

public final class MapFieldNode extends AbstractFieldNode implements ProtobufFieldValue, MessageNodeParent {

    private final Descriptors.FieldDescriptor keyField;
    private final Descriptors.FieldDescriptor valueField;
    private ProtobufTreeModel model;

    public MapFieldNode(ProtobufTreeModel treeTableModel, ExtensionRegistryBuilder typeInfo, MessageNode parent, Descriptors.FieldDescriptor field, Descriptors.FieldDescriptor keyField, Descriptors.FieldDescriptor valueField, String text, List<KeyValuePair<?, ?>> kvps) {
        super(treeTableModel, typeInfo, parent, field, text);
        this.model = treeTableModel;
        this.keyField = keyField;
        this.valueField = valueField;
        if (kvps != null) {
            for (KeyValuePair<?, ?> kvp : kvps) {
                // Each pair becomes a child built for valueField and marked set. Its text is VPvq
                // applied to keyField and the key, and getValue later passes that text back
                // through VPvq with keyField to rebuild the key.
                addChild(treeTableModel.createNode(typeInfo, this, valueField, com.google.protobuf.yHTo.VPvq(keyField, kvp.getKey()), true, kvp.getValue()));
            }
        }
    }

    @Override
    public final String getTypeName() {
        // For an int32 key and a message value of type pkg.Item this gives "map<int32, pkg.Item>".
        return "map<" + ProtobufTreeModel.describeType(keyField) + ", " + ProtobufTreeModel.describeType(valueField) + ">";
    }

    public final Descriptors.FieldDescriptor getKeyField() {
        return keyField;
    }

    @Override
    public final String getDisplayValue() {
        // The count of children, e.g. three children show "3 entries".
        return getChildCount() + " entries";
    }

    public final void addEntry() {
        // The key text comes from VPvq applied twice with keyField. The four-argument createNode
        // then gives the value node the field's default value.
        final String key = com.google.protobuf.yHTo.VPvq(keyField, com.google.protobuf.yHTo.VPvq(keyField));
        appendChild(model.createNode(getExtensions(), this, valueField, key));
    }

    public final void removeEntry(final ProtobufNode node) {
        super.removeItem(node);
    }

    @Override
    protected final String getChildLabel(final int i) {
        return getChild(i).getText();
    }

    @Override
    protected final Object getValue(final ProtobufNode node) {
        // Rebuilds one message of the map field's entry type. The key comes from the child's text,
        // so editing that text changes the key. The value comes from the child, which must be a
        // ProtobufFieldValue or the cast fails.
        final Object key = com.google.protobuf.yHTo.VPvq(keyField, node.getText());
        final Object value = ((ProtobufFieldValue) node).getValue();
        final Message.Builder entryBuilder = DynamicMessage.newBuilder(getFieldDescriptor().getMessageType());
        entryBuilder.setField(keyField, key);
        entryBuilder.setField(valueField, value);
        return entryBuilder.build();
    }

}
