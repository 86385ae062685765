/*
 * Builds an event for one child, located by its index in the parent's loaded child list. The event
 * goes only to those listeners of the owning SessionTreeModel that are TreeEventListeners, through
 * handleEvent rather than a TreeModelListener callback. SessionTreeModel uses it when a parent's
 * children are not loaded yet, to report that parent under its own parent instead.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.tree.TreeEventListener;
import com.xk72.charles.model.ModelNode;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

final class NodeRemovedNotifier implements NodeMutationHandler {
    private SessionTreeModel owner;

    NodeRemovedNotifier(SessionTreeModel owner) {
        super();
        this.owner = owner;
    }

    @Override  // com.xk72.charles.gui.session.trees.NodeMutationHandler
    public final void handle(TreePath path, List<ModelNode> children, ModelNode node) {
        TreeModelEvent event;
        if((event = this.owner.createEvent(path, children, node)) != null) {
            Iterator<TreeModelListener> iterator = this.owner.listeners.iterator();
            while(iterator.hasNext()) {
                TreeModelListener listener = iterator.next();
                // Plain TreeModelListeners, such as a JTree's own handler, are skipped and get no
                // callback for this event.
                if(listener instanceof TreeEventListener) {
                    ((TreeEventListener)listener).handleEvent(event);
                }
            }
        }
    }
}
