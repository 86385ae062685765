package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.xk72.protobuf.ExtensionRegistryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the nodes for repeated and map fields: one child node per element. Edits to the
 * elements are passed up to the containing message, which then rebuilds from its children.
 */
public abstract class AbstractFieldNode extends AbstractProtobufNode implements ProtobufFieldValue, MessageNodeParent {

    private final ProtobufTreeModel model;
    private final ExtensionRegistryBuilder extensions;
    private final MessageNodeParent parentNode;
    private final FieldDescriptor fieldDescriptor;
    /**
     * Element nodes in field order. Every change to this list is followed by setChildren(null), so
     * computeChildren builds the child array from it again.
     */
    private final List<ProtobufNode> items = new ArrayList<ProtobufNode>();

    public AbstractFieldNode(ProtobufTreeModel model, ExtensionRegistryBuilder extensions, MessageNodeParent parent, FieldDescriptor fieldDescriptor, String text) {
        super(model, parent, text);
        this.model = model;
        this.extensions = extensions;
        this.parentNode = parent;
        this.fieldDescriptor = fieldDescriptor;
    }

    public abstract String getTypeName();

    /**
     * The label of the child at index i, applied again after elements are inserted or removed.
     */
    protected abstract String getChildLabel(int i);

    /**
     * The value the element node stands for in the field's list.
     */
    protected abstract Object getValue(ProtobufNode node);

    protected final ExtensionRegistryBuilder getExtensions() {
        return extensions;
    }

    /**
     * Adds an element while the node is being built; no event is fired.
     */
    protected final void addChild(final ProtobufNode node) {
        // No relabelling is done and no event is fired, so labels must be set by the caller while
        // the node is being built.
        items.add(node);
        setChildren(null);
    }

    protected final int indexOfChild(final ProtobufNode node) {
        return items.indexOf(node);
    }

    /**
     * The index may equal the size, which appends. Labels are renumbered before the event, so
     * listeners see the final labels, and changed then updates the containing message.
     */
    protected final void insertChild(final int index, final ProtobufNode node) {
        items.add(index, node);
        setChildren(null);
        relabelChildren();
        model.fireNodesInserted(this, getPath(), new int[]{index}, new Object[]{node});
        changed();
    }

    protected final void appendChild(final ProtobufNode node) {
        insertChild(items.size(), node);
    }

    /**
     * A node that is not an element of this field is ignored.
     */
    public final void removeItem(final ProtobufNode node) {
        // indexOf matches with equals, and only the first matching element is removed.
        final int index = items.indexOf(node);
        if (index >= 0) {
            items.remove(index);
            setChildren(null);
            relabelChildren();
            model.fireNodesRemoved(this, getPath(), new int[]{index}, new Object[]{node});
            changed();
        }
    }

    /**
     * Called after the label of an element was edited (a map key): the labels are applied again
     * and the containing message is rebuilt from its children.
     */
    public final void rebuildChildren() {
        // Unlike changed, this does not call markFieldSet or refreshSummary on the containing
        // message.
        setChildren(null);
        relabelChildren();
        markChildrenMaterialized();
        model.fireNodesChanged(this, getPath(), null, null);
    }

    /**
     * Every label is numbered again from 0. For example, after removing element 1 of 3, the old
     * element 2 takes the label for 1.
     */
    private void relabelChildren() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setText(getChildLabel(i));
        }
    }

    /**
     * The containing message now has to be built from its children and shows the new count.
     */
    private void changed() {
        markChildrenMaterialized();
        if (parentNode != null) {
            // Marks this field by its own descriptor in the containing message.
            parentNode.markFieldSet(fieldDescriptor);
            parentNode.refreshSummary();
        }
        model.fireNodesChanged(this, getPath(), null, null);
    }

    @Override
    protected final ProtobufNode[] computeChildren() {
        return items.toArray(new ProtobufNode[items.size()]);
    }

    @Override
    public final int getChildCount() {
        return items.size();
    }

    @Override
    public final boolean isLeaf() {
        // Stays a branch even with no elements.
        return false;
    }

    @Override
    public final String getDetail() {
        return getDisplayValue();
    }

    @Override
    public final FieldDescriptor getFieldDescriptor() {
        return fieldDescriptor;
    }

    @Override
    public final boolean isSet() {
        // A field with no elements counts as not set.
        return !items.isEmpty();
    }

    @Override
    public final Object getValue() {
        // A new list is built on every call, holding the element values in element order.
        final List<Object> values = new ArrayList<Object>(items.size());
        for (ProtobufNode item : items) {
            values.add(getValue(item));
        }
        return values;
    }

    /**
     * Removes every element.
     */
    @Override
    public final void reset() {
        // When the field is already empty, this does nothing and fires no event. It never calls
        // markFieldSet.
        if (!items.isEmpty()) {
            items.clear();
            setChildren(null);
            markChildrenMaterialized();
            if (parentNode != null) {
                parentNode.refreshSummary();
            }
            model.fireNodesChanged(this, getPath(), null, null);
        }
    }

    @Override
    public final void remove() {
        // Only the elements are dropped; this node itself is not taken out of its parent here.
        reset();
    }

    /**
     * An element was given a value, so the field is set in the containing message.
     */
    @Override
    public final void markFieldSet(final FieldDescriptor fieldDescriptor) {
        if (parentNode != null) {
            // The argument is ignored: any element getting a value means this whole field is set,
            // so this field's own descriptor is passed up.
            parentNode.markFieldSet(this.fieldDescriptor);
        }
        model.fireNodesChanged(this, getPath(), null, null);
    }

    /**
     * A oneof belongs to the containing message, so the request is passed to it.
     */
    @Override
    public final void resetOneofSiblings(final OneofDescriptor oneOf, final FieldDescriptor fieldDescriptor) {
        if (parentNode != null) {
            // Without a containing message, nothing is reset.
            parentNode.resetOneofSiblings(oneOf, fieldDescriptor);
        }
    }

    @Override
    public final void refreshSummary() {
        if (parentNode != null) {
            parentNode.refreshSummary();
        }
    }

    @Override
    public final void markChildrenMaterialized() {
        if (parentNode != null) {
            parentNode.markChildrenMaterialized();
        }
    }
}
