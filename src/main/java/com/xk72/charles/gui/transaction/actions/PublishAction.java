/*
 * Publishes the selected nodes as a gist by handing them to a GistPublisher; a null node array
 * does nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.publish.GistPublisher;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PublishAction extends AbstractAction {

    private final ModelNode[] nodes;

    public PublishAction(ModelNode[] nodes) {
        super("Publish Gist");
        this.nodes = nodes;
    }

    /**
     * The single-node form wraps the node in a one-element array.
     */
    public PublishAction(ModelNode node) {
        this(new ModelNode[] { node });
    }

    public void actionPerformed(ActionEvent e) {
        if (nodes != null) {
            GistPublisher gistPublisher = new GistPublisher(nodes);
            gistPublisher.publish();
        }
    }

}
