/*
 * Base for the nodes of a protobuf tree table: each node keeps its text, a link to its parent and
 * a child array that is built lazily, and it reports text edits to the shared tree model.
 * Subclasses supply computeChildren, which runs on the first getChildren call and is cached until
 * setChildren replaces it. Passing null to setChildren makes the next access rebuild the array.
 * Paths for model events are built by walking parent links from the root down.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractProtobufNode implements ProtobufNode {

    private final AbstractProtobufNode parent;

    private String text;

    /**
     * Null until first built. It is volatile, so an array set or cleared on one thread is seen by
     * the others.
     */
    private volatile ProtobufNode[] children;
    private ProtobufTreeModel model;

    public AbstractProtobufNode(ProtobufTreeModel treeTableModel, ProtobufNode parent, String text) {
        this.model = treeTableModel;
        this.children = null;
        // The cast requires any non-null parent to be an AbstractProtobufNode; any other
        // ProtobufNode type throws ClassCastException here.
        this.parent = (AbstractProtobufNode)parent;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final void setText(final String text) {
        // Only a real change fires an event, so setting the same text twice notifies listeners
        // once.
        if (!CollectionUtil.equal(this.text, text)) {
            this.text = text;
            model.fireNodesChanged(this, getPath(), null, null);
        }
    }

    public final ProtobufNode getParent() {
        return parent;
    }

    protected abstract ProtobufNode[] computeChildren();

    protected final ProtobufNode[] getChildren() {
        if (children == null) {
            children = computeChildren();
        }
        return children;
    }

    protected final void setChildren(final ProtobufNode[] children) {
        this.children = children;
    }

    @Override
    public ProtobufNode getChild(final int i) {
        final ProtobufNode[] children = getChildren();
        // An index out of range gives null instead of throwing.
        if (i >= 0 && i < children.length) {
            return children[i];
        } else {
            return null;
        }
    }

    protected final Object[] getPath() {
        final List<Object> path = new ArrayList<Object>();
        collectPath(path);
        return path.toArray();
    }

    private void collectPath(final List<Object> path) {
        // Recursing before adding puts the root first, e.g. root, then map, then entry gives the
        // path [root, map, entry].
        if (parent != null) parent.collectPath(path);
        path.add(this);
    }

}
