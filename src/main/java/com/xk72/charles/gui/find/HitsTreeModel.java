package com.xk72.charles.gui.find;

import com.xk72.charles.gui.session.trees.SessionTreeModel;
import com.xk72.charles.lib.SomewhatSortedArrayList;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search results as a tree: the session's hosts, paths and transactions that hold hits, with
 * the hits as leaves, in order of part and offset. Only changed on the event thread.
 */
final class HitsTreeModel extends SessionTreeModel {

    /** Child lists of the nodes in the tree. */
    private final Map<ModelNode, List<ModelNode>> childLists = new HashMap<ModelNode, List<ModelNode>>();
    /**
     * Parents of the nodes in the tree, kept here so paths can still be built for nodes already
     * detached from the session.
     */
    private final Map<ModelNode, ModelNode> parents = new HashMap<ModelNode, ModelNode>();

    /**
     * Number of hits in the tree; raised when a hit is added and lowered when a subtree is
     * removed.
     */
    private long matchCount;

    HitsTreeModel(Session session) {
        super(session);
    }

    void clear() {
        childLists.clear();
        parents.clear();
        matchCount = 0;
        fireStructureChanged(session);
    }

    long getMatchCount() {
        return matchCount;
    }

    void addHits(List<ModelNodeHit> hits) {
        for (ModelNodeHit hit : hits) {
            // A hit is counted only when it was actually added, not when its node has left the
            // session.
            if (addNode(hit.getNode(), hit)) {
                matchCount++;
            }
        }
    }

    /**
     * Adds the child under the parent, first adding the parent's own ancestors up to the session
     * when the parent is not in the tree yet. False when the parent is no longer in the session.
     */
    private boolean addNode(ModelNode parent, ModelNode child) {
        List<ModelNode> children = childLists.get(parent);
        if (children == null) {
            // The session is the root, so it needs no ancestors and its list is made directly.
            if (parent != session) {
                ModelNode grandparent = parent.getParent();
                // A node with no parent is no longer in the session, so its hit is dropped.
                if (grandparent == null) {
                    return false;
                }
                children = new SomewhatSortedArrayList<ModelNode>(new HitComparator());
                // Registered before the recursion; if adding the ancestors fails it is removed, so
                // no partial branch remains.
                childLists.put(parent, children);
                if (!addNode(grandparent, parent)) {
                    childLists.remove(parent);
                    return false;
                }
            } else {
                children = new SomewhatSortedArrayList<ModelNode>(new HitComparator());
                childLists.put(parent, children);
            }
        }
        // The parent is recorded before insertion, so a path can be built for the new child.
        parents.put(child, parent);
        return insertIntoList(parent, children, child);
    }

    /**
     * Removes the child and everything below it; a parent left empty goes too.
     */
    void removeNode(ModelNode parent, ModelNode child) {
        List<ModelNode> children = childLists.get(parent);
        if (children == null) {
            // The parent is not in the tree, so there is nothing to remove.
            return;
        }
        int index = children.indexOf(child);
        if (index < 0) {
            return;
        }
        // Must count before forget, which drops the child lists that countHits walks.
        matchCount -= countHits(child);
        forget(child);
        removeChildAt(parent, children, child, false, index);
        // An emptied parent is removed in turn; its entry in parents is still there, because
        // forget only cleared the child's subtree.
        if (children.isEmpty() && parent != session) {
            removeNode(parents.get(parent), parent);
        }
    }

    /**
     * Only hits are counted, at any depth; a node without a list counts 0.
     */
    private long countHits(ModelNode node) {
        if (node instanceof ModelNodeHit) {
            return 1;
        }
        long count = 0;
        for (ModelNode child : getChildList(node, true)) {
            count += countHits(child);
        }
        return count;
    }

    private void forget(ModelNode node) {
        List<ModelNode> children = childLists.remove(node);
        if (children != null) {
            for (ModelNode child : children) {
                forget(child);
            }
        }
        parents.remove(node);
    }

    @Override
    public List<ModelNode> getChildList(ModelNode node, boolean create) {
        List<ModelNode> children = childLists.get(node);
        // With create, a node with no list gets an empty list that is not stored.
        if (children == null && create) {
            return Collections.emptyList();
        }
        return children;
    }

    @Override
    protected void putChildList(ModelNode node, List<ModelNode> children) {
        childLists.put(node, children);
    }

    @Override
    protected ModelNode getParentNode(ModelNode node) {
        return parents.get(node);
    }

    @Override
    public boolean isLeaf(Object node) {
        // Only hits are leaves, so the host, path and transaction nodes always show as expandable.
        return node instanceof ModelNodeHit;
    }
}
