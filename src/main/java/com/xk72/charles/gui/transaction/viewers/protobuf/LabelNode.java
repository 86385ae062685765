/*
 * Leaf node that shows a fixed label in the type column and a fixed value as both display value
 * and detail, under the text given to the base class.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public final class LabelNode extends AbstractProtobufNode {

    private final String label;
    private final String value;
    private ProtobufTreeModel model;

    /**
     * Label and value are fixed at construction; only the text can change later, through setText.
     */
    public LabelNode(ProtobufTreeModel treeTableModel, ProtobufNode parent, String text, String label, String value) {
        super(treeTableModel, parent, text);
        this.label = label;
        this.value = value;
    }

    @Override
    public final String getTypeName() {
        return label;
    }

    @Override
    public final String getDisplayValue() {
        return value;
    }

    @Override
    public final String getDetail() {
        return value;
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

    /**
     * Doing nothing here means a label node cannot be deleted from the tree.
     */
    @Override
    public final void remove() {
    }
}
