/*
 * Runnable queued by NodeListModel through SwingUtilities.invokeLater that removes one node when
 * the event thread runs it.
 */
package com.xk72.charles.gui.session.selection;

import com.xk72.charles.model.ModelNode;

final class RemoveNodeTask implements Runnable {

    private ModelNode node;
    private NodeListModel list;

    RemoveNodeTask(NodeListModel nlm, ModelNode node) {
        this.list = nlm;
        this.node = node;
    }

    @Override
    public final void run() {
        list.removeNode(node);
    }
}
