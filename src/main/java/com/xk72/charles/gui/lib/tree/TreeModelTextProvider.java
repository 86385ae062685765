package com.xk72.charles.gui.lib.tree;

/**
 * A tree model that supplies the text shown for its nodes, in place of the tree's own
 * convertValueToText.
 */
public interface TreeModelTextProvider {

    /**
     * Takes the same arguments as a tree cell renderer, so the text can depend on selection,
     * expansion, leaf state, row and focus.
     */
    String getDisplayText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus);
}
