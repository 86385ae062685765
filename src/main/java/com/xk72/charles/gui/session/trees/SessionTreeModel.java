/*
 * Presents a Session's node hierarchy as a Swing TreeModel with lazily built, cached child lists
 * per node. The JTree getters load a node's children on first request. Mutations (addChild,
 * removeChild, nodeChanged) only touch parents whose lists are already cached, and they route
 * through dispatch to a NodeMutationHandler that fires the matching listener event. Child lists
 * may be kept sorted by a comparator, and nodeChanged moves a node back into order whenever its
 * position breaks the sort. Tree paths are always built from the session downward, so nodes not
 * connected to the session get no path and no events.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.TransactionNameFormatter;
import com.xk72.charles.lib.SomewhatSortedArrayList;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSourced;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class SessionTreeModel implements com.xk72.charles.gui.lib.tree.TreeModelTextProvider, TreeModel {
    protected Session session;
    /**
     * Weak keys let a node's cached child list be dropped once nothing else references the node. A
     * missing entry means "not loaded", which the mutation paths treat differently from an empty
     * list.
     */
    private Map<ModelNode, List<ModelNode>> childrenCache;
    final List<TreeModelListener> listeners;
    /**
     * The four handlers all receive this model. Each is picked by dispatch's caller, and
     * nodeRemovedNotifier is also the fallback for parents whose children are not loaded.
     */
    private final NodeMutationHandler insertNotifier;
    private final NodeMutationHandler removeNotifier;
    private final NodeMutationHandler changeNotifier;
    private final NodeMutationHandler nodeRemovedNotifier;

    public SessionTreeModel() {
        super();
        this.childrenCache = new WeakHashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
        this.insertNotifier = new NodeInsertedNotifier(this);
        this.removeNotifier = new RemovedNodeNotifier(this);
        this.changeNotifier = new NodeChangedNotifier(this);
        this.nodeRemovedNotifier = new NodeRemovedNotifier(this);
    }

    public SessionTreeModel(Session session) {
        this();
        this.session = session;
        // The root gets an empty plain list instead of being loaded from the session, so root
        // children appear only as they are inserted into that list.
        this.childrenCache.put(this.session, new ArrayList<>());
    }

    /**
     * Only meaningful once a session is set; with the no-argument constructor it does nothing. It
     * drops every cached list, re-seeds the empty root list and tells listeners the whole tree
     * changed.
     */
    public final void reset() {
        if(this.session != null) {
            this.childrenCache.clear();
            this.childrenCache.put(this.session, new ArrayList<>());
            this.fireStructureChanged(this.session);
        }
    }

    private Session refresh() {
        return this.session;
    }

    @Override
    public void addTreeModelListener(TreeModelListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Returns the user comparator unwrapped from RootFirstComparator. Returns null when the node's
     * children are not loaded or not kept in a SomewhatSortedArrayList.
     */
    public final Comparator<ModelNode> getNodeComparator(ModelNode node) {
        // Passing false avoids loading children just to read their comparator.
        List<ModelNode> children = this.getChildList(node, false);
        if((children != null) && (children instanceof SomewhatSortedArrayList)) {
            Comparator comparator = ((SomewhatSortedArrayList)children).getComparator();
            if((comparator instanceof RootFirstComparator)) {
                comparator = ((RootFirstComparator)comparator).getComparator();
            }

            return comparator;
        }

        return null;
    }

    /**
     * With a null comparator the list is rebuilt from fetchChildren in the node's own order.
     * Otherwise the cached children are copied into a new sorted list whose comparator is wrapped
     * by createSortedList. If the children were never loaded, nothing is cached, but a structure
     * change still fires.
     */
    public void setComparator(ModelNode node, Comparator<ModelNode> comparator) {
        List<ModelNode> children = this.getChildList(node, false);
        if(children != null) {
            List<ModelNode> sorted;
            if(comparator == null) {
                sorted = this.createChildList(node);
            }
            else {
                sorted = new SomewhatSortedArrayList<>(this.createSortedList(comparator));
                sorted.addAll(children);
            }
            this.putChildList(node, sorted);
        }

        this.fireStructureChanged(node);
    }

    protected RootFirstComparator createSortedList(Comparator<ModelNode> comparator) {
        return new RootFirstComparator(null, comparator);
    }

    /**
     * Duplicates are ignored and return false. On success one treeNodesInserted event fires with
     * the child's actual index.
     */
    protected final boolean insertIntoList(ModelNode parent, List<ModelNode> children, ModelNode child) {
        if(!children.contains(child)) {
            children.add(child);
            // The index is read back after add instead of being taken as size-1, so the event
            // reports wherever the list placed the child.
            int index = children.indexOf(child);
            TreeModelEvent event = new TreeModelEvent(this, this.getTreePath(parent), new int[]{index}, new Object[]{child});
            Iterator<TreeModelListener> iterator = this.listeners.iterator();
            while(iterator.hasNext()) {
                iterator.next().treeNodesInserted(event);
            }

            return true;
        }

        return false;
    }

    protected final boolean removeFromList(ModelNode parent, List<ModelNode> children, ModelNode child) {
        return this.removeChildIfPresent(parent, children, child, false);
    }

    /**
     * Returns false without firing anything when the child is absent. preserveSelection selects
     * the event subclass used when a node is only being moved.
     */
    private boolean removeChildIfPresent(ModelNode parent, List<ModelNode> children, ModelNode child, boolean preserveSelection) {
        int index = children.indexOf(child);
        if(index >= 0) {
            this.removeChildAt(parent, children, child, preserveSelection, index);
            return true;
        }

        return false;
    }

    protected final void removeChildAt(ModelNode parent, List<ModelNode> children, ModelNode child, boolean preserveSelection, int index) {
        // The check uses identity: if the element at index is not this exact child, the list is
        // left one element shorter and an IllegalArgumentException is thrown before any event
        // fires.
        if(children.remove(index) != child) {
            throw new IllegalArgumentException();
        }

        // ensureSorted's remove-and-reinsert passes true here, so listeners can tell a reorder
        // from a real removal.
        TreeModelEvent event = preserveSelection ? new SelectionPreservingTreeModelEvent(this, this.getTreePath(parent), new int[]{index}, new Object[]{child}) : new TreeModelEvent(this, this.getTreePath(parent), new int[]{index}, new Object[]{child});
        Iterator<TreeModelListener> iterator = this.listeners.iterator();
        while(iterator.hasNext()) {
            iterator.next().treeNodesRemoved(event);
        }
    }

    protected final void fireStructureChanged(ModelNode node) {
        TreeModelEvent event = new TreeModelEvent(this, this.getTreePath(node));
        Iterator<TreeModelListener> iterator = this.listeners.iterator();
        while(iterator.hasNext()) {
            iterator.next().treeStructureChanged(event);
        }
    }

    /**
     * Nothing happens when the parent has no path to the session. If the parent's children are
     * unloaded, the parent is reported to the grandparent through nodeRemovedNotifier. That
     * recursion stops once getTreePath gives null, for example past the root.
     */
    private void dispatch(ModelNode parent, ModelNode child, NodeMutationHandler handler) {
        TreePath path = this.getTreePath(parent);
        if(path == null) {
            return;
        }

        List<ModelNode> children = this.getChildList(parent, false);
        if(children == null) {
            // Children of the parent are not loaded yet, so report the parent itself instead.
            this.dispatch(this.getParentNode(parent), parent, this.nodeRemovedNotifier);
            return;
        }

        handler.handle(path, children, child);
    }

    public void addChild(ModelNode parent, ModelNode child) {
        this.dispatch(parent, child, this.insertNotifier);
    }

    public void removeChild(ModelNode parent, ModelNode child) {
        this.dispatch(parent, child, this.removeNotifier);
        // Only non-leaves (anything but Transaction or TransactionSourced) can own a cached list,
        // so that is the only case where the child's entry is dropped.
        if(!this.isLeaf(child)) {
            this.childrenCache.remove(child);
        }
    }

    public final void nodeChanged(ModelNode node) {
        // Sorting comes first, so the change event carries the node's index after any move.
        this.ensureSorted(node);
        this.dispatch(this.getParentNode(node), node, this.changeNotifier);
    }

    /**
     * Walks from the node up to the root. At each ancestor level whose loaded list is a
     * SomewhatSortedArrayList, a node found out of order is removed with a selection-preserving
     * event and inserted again. For session > host > path, a path that changed is checked in the
     * host's list, then the host in the session's list.
     */
    final void ensureSorted(ModelNode node) {
        ModelNode parent = this.getParentNode(node);
        while(true) {
            if(parent == null) {
                break;
            }

            List<ModelNode> children = this.getChildList(parent, false);
            if((children != null) && ((children instanceof SomewhatSortedArrayList))) {
                int index = children.indexOf(node);
                if(!((SomewhatSortedArrayList)children).checkSorted(index)) {
                    this.removeChildIfPresent(parent, children, node, true);
                    this.insertIntoList(parent, children, node);
                }
            }

            node = parent;
            parent = this.getParentNode(parent);
        }
    }

    private void notifyParentRemoved(ModelNode node) {
        this.dispatch(this.getParentNode(node), node, this.nodeRemovedNotifier);
    }

    /**
     * Returns null when node is not in children; both notifiers treat null as "fire nothing".
     */
    TreeModelEvent createEvent(TreePath path, List<ModelNode> children, ModelNode node) {
        int index = children.indexOf(node);
        if(index < 0) {
            return null;
        }

        return new TreeModelEvent(this, path, new int[]{index}, new Object[]{node});
    }

    protected ModelNode getParentNode(ModelNode node) {
        return node.getParent();
    }

    /**
     * Built recursively up to the session and then extended on the way back down. For session >
     * host > path this gives [session, host, path]. Any chain that ends at a null parent without
     * reaching the session yields null.
     */
    public final TreePath getTreePath(ModelNode node) {
        if(node == null) {
            return null;
        }

        // The session is the only node that starts a path. Any other node without a parent is
        // unreachable.
        if(node == this.session) {
            return new TreePath(((Object)node));
        }

        TreePath parentPath = this.getTreePath(this.getParentNode(node));
        if(parentPath == null) {
            return null;
        }

        return parentPath.pathByAddingChild(node);
    }

    @Override
    public Object getRoot() {
        return this.session;
    }

    @Override
    public int getChildCount(Object parent) {
        return this.getChildList(((ModelNode)parent), true).size();
    }

    @Override
    public Object getChild(Object parent, int index) {
        return this.getChildList(((ModelNode)parent), true).get(index);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return this.getChildList(((ModelNode)parent), true).indexOf(child);
    }

    /**
     * create is true only from the JTree getters, which load children lazily. Mutation paths pass
     * false so they never force a load.
     */
    public List<ModelNode> getChildList(ModelNode node, boolean create) {
        List<ModelNode> children = this.childrenCache.get(node);
        if((children == null) && create) {
            children = this.createChildList(node);
            this.putChildList(node, children);
        }

        return children;
    }

    protected void putChildList(ModelNode node, List<ModelNode> children) {
        this.childrenCache.put(node, children);
    }

    protected List<ModelNode> createChildList(ModelNode node) {
        List<ModelNode> children = this.fetchChildren(node);
        // add is overridden so that each inserted child loses any cached child list of its own,
        // and its children are rebuilt from the model when next requested. setComparator's sorted
        // copies use a plain SomewhatSortedArrayList without this override.
        return new SomewhatSortedArrayList(children) {
            @Override
            public final boolean add(Object element) {
                return this.addChild(((ModelNode)element));
            }

            private boolean addChild(ModelNode child) {
                SessionTreeModel.this.childrenCache.remove(child);
                return super.add(child);
            }
        };
    }

    protected List<ModelNode> fetchChildren(ModelNode node) {
        return node.getChildren();
    }

    @Override
    public boolean isLeaf(Object node) {
        // Only transactions and transaction-sourced nodes are leaves. Every other node, including
        // one with no children, shows as expandable.
        if((!(node instanceof Transaction)) && (!(node instanceof TransactionSourced))) {
            return false;
        }

        return true;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object value) {
        // Nodes cannot be renamed in place through the tree.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDisplayText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // TransactionSourced values show their source transaction's name, formatted the same way
        // as a plain Transaction. Host, Path and any other value show their toString().
        String text;
        if((value instanceof Transaction)) {
            text = TransactionNameFormatter.getDisplayName(((Transaction)value), false);
        }
        else if((value instanceof TransactionSourced)) {
            text = TransactionNameFormatter.getDisplayName(((TransactionSourced)value).getSource(), false);
        }
        else if((value instanceof Host)) {
            text = ((Host)value).toString();
        }
        else if((value instanceof Path)) {
            text = ((Path)value).toString();
        }
        else {
            text = value.toString();
        }

        return text;
    }
}
