package com.xk72.charles.gui.session.actions;

import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

/**
 * Structure view: removes every sibling of the nodes that is not one of them, so for a host the
 * other hosts go and for a path the other entries of its parent.
 */
public class ClearOthersAction extends AbstractAction {

    private final ModelNode[] nodes;

    public ClearOthersAction(ModelNode[] nodes) {
        super("Clear Others");
        this.nodes = nodes;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Membership is tested with contains(), so it uses equals() on the nodes.
        List<ModelNode> keep = Arrays.asList(nodes);
        // A set so a parent shared by several nodes is cleared once. Nodes without a parent add
        // nothing.
        Set<ModelNode> parents = new LinkedHashSet<ModelNode>();
        for (ModelNode node : nodes) {
            if (node.getParent() != null) {
                parents.add(node.getParent());
            }
        }
        for (ModelNode parent : parents) {
            // The loop runs over a copy, so removals cannot disturb it.
            for (ModelNode sibling : new ArrayList<ModelNode>(parent.getChildren())) {
                if (!keep.contains(sibling)) {
                    sibling.remove();
                }
            }
        }
    }
}
