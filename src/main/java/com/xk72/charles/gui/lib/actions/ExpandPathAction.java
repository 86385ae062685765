package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreeSetup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Expands the given paths and everything below them.
 */
public class ExpandPathAction extends AbstractAction {

    private final JTree tree;
    private final TreePath[] paths;

    public ExpandPathAction(JTree tree, TreePath[] paths) {
        super("Expand All");
        this.tree = tree;
        // The array is kept, not copied.
        this.paths = paths;
    }

    /**
     * True when at least one of the paths ends in a node that has children.
     */
    public static boolean isApplicable(JTree tree, TreePath[] paths) {
        // Returns false for an empty array.
        for (TreePath path : paths) {
            // The leaf test asks the tree's current model, which may differ from the model the
            // paths were taken from.
            if (!tree.getModel().isLeaf(path.getLastPathComponent())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        for (TreePath path : paths) {
            TreeSetup.setExpanded(tree, path, true);
        }
    }
}
