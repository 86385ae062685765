/*
 * Represents a repeated protobuf field as a tree node whose children are its elements, labelled
 * [0], [1] and so on in list order. The constructor creates one child per element through the
 * shared ProtobufTreeModel, and the insert and remove methods let callers edit the list in place,
 * with the display value reporting the current element count.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.xk72.protobuf.ExtensionRegistryBuilder;

import java.util.List;

/**
 * The representation of a repeated field in a message.
 */
@SuppressWarnings("rawtypes")
public class RepeatedFieldNode extends AbstractFieldNode implements ProtobufFieldValue, MessageNodeParent {

    private ProtobufTreeModel model;

    public RepeatedFieldNode(ProtobufTreeModel model,
                             ExtensionRegistryBuilder messageDescriptor,
                             MessageNodeParent parent,
                             FieldDescriptor fieldDescriptor,
                             String errorMessage,
                             List value) {
        super(model,
                messageDescriptor,
                parent,
                fieldDescriptor,
                errorMessage);
        this.model = model;

        // initial count
        if (value != null) {
            // A null list gives a node with no children; otherwise element i becomes child i
            // labelled [i], so a three-element list yields [0], [1], [2].
            int count = 0;
            for (Object elem : value) {
                final String index = "[" + count + "]";
                addChild(model.createNode(
                        messageDescriptor,
                        this,
                        getFieldDescriptor(),
                        index,
                        true,
                        elem
                ));
                count++;
            }

        }
    }

    @Override
    public String getTypeName() {
        return "repeated " + ProtobufTreeModel.describeType(getFieldDescriptor());
    }

    @Override
    public String getDisplayValue() {
        // A field with three elements displays 3 repeats.
        return getChildCount() + " repeats";
    }

    public final void appendElement() {
        insertChildAt(getChildCount());
    }

    public final void insertBefore(ProtobufNode childNode) {
        // find the child index
        int index = indexOfChild(childNode);
        // A node that is not a child of this field gives a negative index, and the call then does
        // nothing.
        if (index >= 0) {
            insertChildAt(index);
        }
    }

    public final void insertAfter(ProtobufNode childNode) {
        // find the child index
        int index = indexOfChild(childNode);
        // Inserting at index+1 places the new element directly after the given one: after [1] the
        // new child goes to position 2.
        if (index >= 0) {
            // after is just before+1
            insertChildAt(index + 1);
        }
    }

    private void insertChildAt(int index) {
        // The new child's label is taken from its insertion position, and the child is built by
        // createChild from that label alone, with no element value.
        insertChild(index, createChild("[" + index + "]"));
    }

    public final void remove(ProtobufNode childNode) {
        removeItem(childNode);
    }

    protected ProtobufNode createChild(String index) {
        return model.createNode(
                getExtensions(),
                this, getFieldDescriptor(), index);
    }

    @Override
    protected final String getChildLabel(int index) {
        return "[" + index + "]";
    }

    @Override
    protected final Object getValue(ProtobufNode node) {
        // Each child must implement ProtobufFieldValue, because the element value is read from the
        // child itself.
        return ((ProtobufFieldValue) node).getValue();
    }
}
