/*
 * Opens a comparison view for the selected nodes inside the window of the session they belong to.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.gui.transaction.diff.DiffViewPanel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DiffAction extends AbstractAction {

    private final ModelNode[] nodes;

    public DiffAction(ModelNode[] nodes) {
        super("Compare");
        this.nodes = nodes;
    }

    public void actionPerformed(ActionEvent e) {
        CharlesFrame frame = CharlesFrame.getInstance();
        // The first node decides the session, so the array must hold at least one node; its parent
        // chain is climbed until a Session or null is reached.
        ModelNode node = nodes[0];
        while (node != null && !(node instanceof Session)) {
            node = node.getParent();
        }
        SessionFrame sessionFrame = frame.findSessionFrame((Session) node);
        // If no open frame shows that session, the action does nothing.
        if (sessionFrame != null) {
            DiffViewPanel viewPanel = new DiffViewPanel(sessionFrame);
            viewPanel.setNodes(nodes);
            sessionFrame.setCurrentViewPanel(viewPanel);
        }
    }

    private static Session findSession(ModelNode node) {
        while (node != null && !(node instanceof Session)) {
            node = node.getParent();
        }
        return (Session) node;
    }

}
