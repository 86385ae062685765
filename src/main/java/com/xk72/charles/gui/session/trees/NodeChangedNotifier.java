/*
 * Reports one changed child node to every listener of the owning SessionTreeModel. The model
 * passes in the parent's path and its loaded child list. The event carries the child's index in
 * that list, and nothing fires when the child is not there.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class NodeChangedNotifier implements NodeMutationHandler {
    private SessionTreeModel owner;

    NodeChangedNotifier(SessionTreeModel owner) {
        super();
        this.owner = owner;
    }

    @Override  // com.xk72.charles.gui.session.trees.NodeMutationHandler
    public final void handle(TreePath path, List<ModelNode> children, ModelNode node) {
        TreeModelEvent event;
        // createEvent returns null when the node is not in children, which happens when the list
        // no longer holds it.
        if((event = this.owner.createEvent(path, children, node)) != null) {
            // listeners is a CopyOnWriteArrayList, so this loop walks a snapshot and is not upset
            // by listeners added or removed during dispatch.
            Iterator<TreeModelListener> iterator = this.owner.listeners.iterator();
            while(iterator.hasNext()) {
                iterator.next().treeNodesChanged(event);
            }
        }
    }
}
