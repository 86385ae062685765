/*
 * Labelled "Collapse All", this action hands each path it was built with to TreeSetup.setExpanded
 * with false, for the given tree.
 */
package com.xk72.charles.gui.lib.actions;

import com.xk72.charles.gui.lib.TreeSetup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Collapses the given paths and everything below them.
 */
public class CollapsePathAction extends AbstractAction {

    private final JTree tree;
    private final TreePath[] paths;

    public CollapsePathAction(JTree tree, TreePath[] paths) {
        super("Collapse All");
        this.tree = tree;
        this.paths = paths;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Uses the array given at construction, not the tree's current selection; an empty array
        // does nothing.
        for (TreePath path : paths) {
            TreeSetup.setExpanded(tree, path, false);
        }
    }
}
