/*
 * Runnable queued by NodeListModel to report a changed node. It looks the node up only when it
 * runs and does nothing if the node has left the list, for example through removal or filtering.
 */
package com.xk72.charles.gui.session.selection;

import com.xk72.charles.model.ModelNode;

final class NodeChangeTask implements Runnable {

    private ModelNode node;
    private NodeListModel list;

    NodeChangeTask(NodeListModel nlm, ModelNode node) {
        this.list = nlm;
        this.node = node;
    }

    @Override
    public final void run() {
        int index;
        if ((index = list.indexOf(node)) >= 0) {
            list.fireNodeChanged(index);
        }
    }
}
