/*
 * Calls remove on each of the given nodes in array order; an empty array does nothing. The array
 * is kept as passed in, so it holds the nodes chosen when the action was built.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes the nodes from their session.
 */
public class ClearAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearAction(ModelNode[] nodes) {
        super("Clear");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        for (ModelNode node : nodes) {
            node.remove();
        }
    }
}
