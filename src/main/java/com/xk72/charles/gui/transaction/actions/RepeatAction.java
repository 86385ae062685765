/*
 * Backs the Repeat action: builds a TransactionRepeater for the selected nodes and calls execute
 * once; a null node array does nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.repeat.TransactionRepeater;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RepeatAction extends AbstractAction {

    private final ModelNode[] nodes;

    public RepeatAction(ModelNode node) {
        // The single-node form wraps the node in a one-element array.
        this(new ModelNode[] { node });
    }

    public RepeatAction(ModelNode[] nodes) {
        super("Repeat");
        this.nodes = nodes;
    }

    public void actionPerformed(ActionEvent e) {
        if (nodes != null) {
            TransactionRepeater transactionRepeater = new TransactionRepeater(nodes);
            transactionRepeater.execute();
        }
    }

}
