/*
 * Runnable that hands one node to NodeListModel.addNode, so the model can queue the add with
 * SwingUtilities.invokeLater.
 */
package com.xk72.charles.gui.session.selection;

import com.xk72.charles.model.ModelNode;

final class AddNodeTask implements Runnable {

    private ModelNode node;
    private NodeListModel list;

    AddNodeTask(NodeListModel nlm, ModelNode node) {
        this.list = nlm;
        this.node = node;
    }

    @Override
    public final void run() {
        list.addNode(node);
    }
}
