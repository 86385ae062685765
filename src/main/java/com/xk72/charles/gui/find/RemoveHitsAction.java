/*
 * Tree action that removes every selected node from the dialog's HitsTreeModel. After each removal
 * it rewrites the status line with the model's remaining match count.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class RemoveHitsAction extends AbstractAction {

    final TreeMouseListener listener;

    RemoveHitsAction(TreeMouseListener listener, String title) {
        super(title);

        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // remove selected
        TreePath[] paths = listener.dialog.tree.getSelectionPaths();
        for (TreePath path : paths) {
            // A selected top-level node's parent is the tree's hidden root.
            ModelNode parent = (ModelNode)path.getParentPath().getLastPathComponent();
            ModelNode child = (ModelNode)path.getLastPathComponent();
            listener.dialog.hitsTreeModel.removeNode(parent, child);
            long matches = listener.dialog.hitsTreeModel.getMatchCount();
            // Rewritten on every pass, so the last pass leaves the count after all removals.
            listener.dialog.statusLabel.setText("Displaying " + DefaultValueFormatter.getInstance().format(matches) + " results");
        }
    }

}
