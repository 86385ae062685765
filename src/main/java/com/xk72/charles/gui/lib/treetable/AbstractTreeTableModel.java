/*
 * Builds the TreeModel side of TreeTableModel on getChildCount and getChild, which subclasses
 * provide; leaf status and child indices both derive from them. Listeners sit in one
 * EventListenerList. Each of the four protected fire methods walks that list and calls the
 * matching TreeModelListener method with one shared event.
 */
package com.xk72.charles.gui.lib.treetable;

import java.util.Objects;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base for tree table models: holds the root and the listeners and fires the tree model events.
 * Subclasses supply the children and the columns. Cells are read-only unless a subclass says
 * otherwise.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    protected Object root;
    /**
     * Stores class and listener pairs flat in one array; the fire methods rely on that layout.
     */
    protected EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Any node with no children is reported as a leaf.
        return getChildCount(node) == 0;
    }

    /**
     * An edit of the tree cell itself is an edit of column 0.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        setValueAt(newValue, path.getLastPathComponent(), 0);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Linear search by equals rather than identity. If equal children repeat, the first index
        // wins; a child not under parent gives -1.
        int count = getChildCount(parent);
        for (int i = 0; i < count; i++) {
            if (Objects.equals(getChild(parent, i), child)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Every column is typed Object unless a subclass overrides this.
        return Object.class;
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        return false;
    }

    /**
     * Read-only by default: the value is dropped. Editable models override this.
     */
    @Override
    public void setValueAt(Object value, Object node, int column) {
        // read-only model
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        // The event is built lazily, only once a TreeModelListener is found, and all listeners
        // then share it.
        TreeModelEvent e = null;
        // Even indices hold the listener class and odd ones the listener, so i starts at length -
        // 2 and steps by 2. With two listeners the length is 4, and indices 2 then 0 are visited.
        Object[] listeners = listenerList.getListenerList();
        // last to first, as Swing's own models notify
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
            }
        }
    }

    /**
     * Same walk as fireTreeNodesChanged, calling treeNodesInserted.
     */
    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = null;
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
            }
        }
    }

    /**
     * Same walk, calling treeNodesRemoved.
     */
    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = null;
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
            }
        }
    }

    /**
     * Same walk, calling treeStructureChanged; path, indices and children go into the event as
     * given.
     */
    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent e = null;
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                if (e == null) {
                    e = new TreeModelEvent(source, path, childIndices, children);
                }
                ((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
            }
        }
    }
}
