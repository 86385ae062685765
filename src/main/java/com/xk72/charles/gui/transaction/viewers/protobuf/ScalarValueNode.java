/*
 * Leaf node for one scalar protobuf value: it keeps the value, whether the value is set, and a
 * display string rebuilt on each change. setValue and reset change the value in place, then tell
 * the container and the tree model. remove and the insert methods pass the work to the container
 * when it is a map or repeated field node. The container serves both as the parent in the tree and
 * as the MessageNodeParent that hears about edits.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;

public final class ScalarValueNode extends AbstractProtobufNode implements ProtobufFieldValue {

    private final MessageNodeParent container;
    private final Descriptors.FieldDescriptor fieldDescriptor;
    private boolean set;
    private Object value;
    /**
     * Cached text rebuilt by formatValue after every change to value, so getDisplayValue and
     * getDetail do no formatting.
     */
    private String displayValue;
    private ProtobufTreeModel treeModel;

    public ScalarValueNode(ProtobufTreeModel treeTableModel, MessageNodeParent container, Descriptors.FieldDescriptor fieldDescriptor, String text, boolean set, Object value) {
        super(treeTableModel, container, text);
        this.treeModel = treeTableModel;
        this.container = container;
        this.fieldDescriptor = fieldDescriptor;
        this.set = set;
        this.value = value;

        this.displayValue = formatValue();
    }

    private String formatValue() {
        final StringBuilder sb = new StringBuilder();
        if (value == null) {
            sb.append("null");
        } else {
            // Non-null values are rendered through VPvq with the field descriptor.
            sb.append(com.google.protobuf.yHTo.VPvq(fieldDescriptor, value));
        }
        return sb.toString();
    }

    @Override
    public final String getTypeName() {
        return ProtobufTreeModel.describeType(fieldDescriptor);
    }

    @Override
    public final String getDisplayValue() {
        return displayValue;
    }

    @Override
    public final String getDetail() {
        return displayValue;
    }

    @Override
    public final boolean isLeaf() {
        return true;
    }

    @Override
    public final int getChildCount() {
        return 0;
    }

    @Override
    protected final ProtobufNode[] computeChildren() {
        return ProtobufTreeModel.EMPTY_CHILDREN;
    }

    @Override
    public final boolean isSet() {
        return set;
    }

    @Override
    public final Descriptors.FieldDescriptor getFieldDescriptor() {
        return fieldDescriptor;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    public final void setValue(final String textValue) {
        // Null is rejected before anything changes, so a failed call leaves the node as it was.
        if (textValue == null) {
            throw new IllegalArgumentException();
        }
        // If VPvq throws on this text, then value, set and the display stay unchanged, since they
        // are assigned only after it returns.
        value = com.google.protobuf.yHTo.VPvq(getFieldDescriptor(), textValue);
        this.set = true;
        this.displayValue = formatValue();
        // The container hears both calls before the change event fires, so listeners see the new
        // display value and the container's updated state together.
        container.markChildrenMaterialized();
        container.markFieldSet(getFieldDescriptor());

        treeModel.fireNodesChanged(this, getPath(), null, null);

        final Descriptors.OneofDescriptor oneofDescriptor;
        // Only a field inside a oneof calls resetOneofSiblings, passing the oneof and this field,
        // and that call comes after the change event.
        if ((oneofDescriptor = getFieldDescriptor().getContainingOneof()) != null) {
            container.resetOneofSiblings(oneofDescriptor, getFieldDescriptor());
        }
    }

    public final boolean isInOneof() {
        return container instanceof RepeatedFieldNode;
    }

    public final boolean isInMapEntry() {
        return container instanceof MapFieldNode;
    }

    @Override
    public final void remove() {
        // Map and repeated containers remove the node. In a plain message a field cannot be
        // removed, so it is reset instead.
        if (container instanceof MapFieldNode) {
            ((MapFieldNode) container).removeEntry(this);
        } else if (container instanceof RepeatedFieldNode) {
            ((RepeatedFieldNode) container).remove(this);
        } else {
            reset();
        }
    }

    @Override
    public final void reset() {
        // Inside a message, the value goes back to the field's default and set becomes false. For
        // repeated and map containers, resetting means removing the node.
        if (container instanceof RepeatedFieldNode) {
            ((RepeatedFieldNode) container).remove(this);
        } else if (container instanceof MapFieldNode) {
            ((MapFieldNode) container).removeItem(this);
        } else {
            this.value = getFieldDescriptor().getDefaultValue();
            container.markChildrenMaterialized();
            container.refreshSummary();
            this.set = false;
            this.displayValue = formatValue();
            treeModel.fireNodesChanged(this, getPath(), null, null);
        }
    }

    public final void insertBeforeInRepeated() {
        // Does nothing unless the container is a RepeatedFieldNode.
        if (container instanceof RepeatedFieldNode) {
            ((RepeatedFieldNode) container).insertBefore(this);
        }
    }

    public final void insertAfterInRepeated() {
        if (container instanceof RepeatedFieldNode) {
            ((RepeatedFieldNode) container).insertAfter(this);
        }
    }

}
