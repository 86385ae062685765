/*
 * Finds the session above the first node and walks its tree. Every non-path child not in the kept
 * list is removed. Path nodes are recursed into and then removed if they are left empty.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Sequence views: removes every entry of the session except the nodes, together with the hosts
 * and paths that are left empty.
 */
public class ClearOthersSequenceAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearOthersSequenceAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // With no nodes there is no session to look for, so nothing is removed.
        if (nodes.length == 0) {
            return;
        }
        // Only the first node's session is used. The loop climbs parents until it reaches a
        // Session or runs out of parents.
        ModelNode session = nodes[0];
        while (session != null && !(session instanceof Session)) {
            session = session.getParent();
        }
        if (session != null) {
            clearOthers(session, Arrays.asList(nodes));
        }
    }

    private static void clearOthers(ModelNode parent, List<ModelNode> keep) {
        // The loop iterates over a copy of the children, so removals made inside it do not disturb
        // the iteration.
        for (ModelNode child : new ArrayList<ModelNode>(parent.getChildren())) {
            if (child instanceof Path) {
                clearOthers(child, keep);
                // A path is checked only after its own children have been cleared, so a path that
                // still holds a kept node survives.
                if (child.isEmpty()) {
                    child.remove();
                }
            } else if (!keep.contains(child)) {
                child.remove();
            }
        }
    }
}
