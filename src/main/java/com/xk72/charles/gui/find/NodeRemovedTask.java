package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

/**
 * Drops a node removed from the session, with its hits, from the results tree; runs on the event
 * thread.
 */
final class NodeRemovedTask implements Runnable {

    private final AdvancedFindDialog dialog;
    private final ModelNode source;
    private final ModelNode subject;

    /**
     * The source is the parent the subject is removed from.
     */
    NodeRemovedTask(AdvancedFindDialog dialog, ModelNode source, ModelNode subject) {
        this.dialog = dialog;
        this.source = source;
        this.subject = subject;
    }

    public final void run() {
        // Does nothing if the subject is not in the results tree.
        this.dialog.hitsTreeModel.removeNode(this.source, this.subject);
    }
}
