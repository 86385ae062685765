/*
 * Keeps a sorted flat list of a session's leaf nodes for a list view, with an optional filter and
 * size limit. Session events arrive through the ModelDescendantListener methods and are queued on
 * the Swing event thread as AddNodeTask, RemoveNodeTask and NodeChangeTask. These call back into
 * addNode, removeNode and fireNodeChanged, and subclasses turn the fire methods into view updates.
 * Changing the filter or loosening the limit walks the whole session again through addAllNodes.
 */
package com.xk72.charles.gui.session.selection;

import com.xk72.charles.gui.navigator.TaskRegistry;
import com.xk72.charles.lib.SortedArrayList;
import com.xk72.charles.model.LeafNode;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Session;

import java.util.List;

import javax.swing.SwingUtilities;

public abstract class NodeListModel extends TaskRegistry<ModelNode> implements ModelDescendantListener {

    /**
     * Sorted by NodeComparator; the limit always trims from index 0, the node that sorts first.
     */
    protected SortedArrayList<ModelNode> nodes;
    private final Session session;
    /**
     * Zero or less means no limit.
     */
    private int limit;
    private boolean adding;
    private final NodeSelector selector;
    private NodeFilter filter;

    public NodeListModel(final Session s, final NodeSelector selector) {
        super();
        this.session = s;
        this.selector = selector;
        nodes = new SortedArrayList<ModelNode>(new NodeComparator());
        // initialize runs from this superclass constructor, before subclass field initializers, so
        // any subclass state it needs must be set inside it. It also runs before the initial load,
        // so the fire methods are ready for the first inserts.
        s.addModelDescendantListener(this);
        initialize();
        addAllNodes(s);
    }

    protected abstract void initialize();

    public final Session getSession() {
        return session;
    }

    private void addAllNodes(ModelNode node) {
        // Only LeafNodes enter the list. Other nodes are descended into while their monitor is
        // held, which blocks any code that locks the same node while its children are read.
        if (isLeaf(node)) {
            addNode(node);
        } else {
            synchronized (node) {
                List children = node.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    addAllNodes((ModelNode) children.get(i));
                }
            }
        }
    }

    private static boolean isLeaf(ModelNode node) {
        return node instanceof LeafNode;
    }

    synchronized void addNode(ModelNode node) {
        // adding is true only while this method runs, so callbacks fired from insertNode or
        // removeNode can tell they came from here.
        adding = true;
        // A rejected node is removed, so running this again for a listed node drops it once the
        // filter no longer accepts it.
        if (filter == null || filter.accepts(node)) {
            insertNode(node);
        } else {
            removeNode(node);
        }
        adding = false;
    }

    public final boolean isAdding() {
        return adding;
    }

    private synchronized void insertNode(ModelNode node) {
        int index;
        // A non-negative index means the node was inserted; a node that is already present
        // triggers no events.
        if ((index = nodes.addSortedIfAbsent(node)) >= 0) {
            fireNodeInserted(node, index);
            if (limit > 0) {
                // Trims after the insert. For example, with limit 3 and three nodes listed, a
                // fourth insert leaves four, and one removal at index 0 brings the list back to 3.
                while (nodes.size() > limit) {
                    removeOldest(0);
                }
            }
            // The boolean result of the selector is not used here.
            if (selector != null) {
                selector.select(node);
            }
            executeAll(node);
        }
    }

    protected abstract void fireNodeInserted(ModelNode node, int row);

    synchronized final void removeNode(ModelNode node) {
        int index;
        if ((index = nodes.removeSorted(node)) >= 0) {
            fireRowRemoved(index);
            scanAll(node);
        }
    }

    public final synchronized int indexOf(ModelNode node) {
        return nodes.indexOf(node);
    }

    public final synchronized int size() {
        return nodes.size();
    }

    protected abstract void fireRowRemoved(int row);

    /**
     * Remove the oldest node at the given index
     */
    private synchronized void removeOldest(int index) {
        ModelNode node;
        if ((node = nodes.remove(index)) != null) {
            fireRowRemoved(index);
        }
    }

    private synchronized ModelNode getNode(int index) {
        return (ModelNode) nodes.get(index);
    }

    @Override
    public void modelDescendantAdded(ModelEvent modelevent) {
        ModelNode node = modelevent.getSubject();
        if (isLeaf(node)) {
            SwingUtilities.invokeLater(new AddNodeTask(this, node));
        }
    }

    @Override
    public void modelDescendantRemoved(ModelEvent modelevent) {
        ModelNode node = modelevent.getSubject();
        if (isLeaf(node)) {
            SwingUtilities.invokeLater(new RemoveNodeTask(this, node));
        }
    }

    @Override
    public void modelDescendantChanged(ModelEvent modelevent) {
        // Takes the node from the event source rather than from getSubject.
        ModelNode node = (ModelNode) modelevent.getSource();
        if (isLeaf(node)) {
            SwingUtilities.invokeLater(new NodeChangeTask(this, node));
        }
    }

    protected abstract void fireNodeChanged(int row);

    /**
     * Walks the session again so each leaf is inserted or removed under the new filter.
     */
    public final synchronized void setFilter(NodeFilter nodefilter) {
        filter = nodefilter;
        addAllNodes(session);
    }

    public final synchronized void setLimit(int l) {
        // The session is walked again only when the limit loosens. Going from 100 to 200, or from
        // 100 to 0 (none), sets expand, and insertNode trims back to 200 if needed. Going from 0
        // to 50, or from 200 to 100, only trims from index 0.
        boolean expand = limit > 0 && (l <= 0 || l > limit);
        limit = l;
        if (expand) {
            addAllNodes(session);
        } else if (limit > 0) {
            while (nodes.size() > limit) {
                removeOldest(0);
            }
        }
    }
}
