package com.xk72.charles.gui.transaction.diff;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;

/**
 * Renders the rows of a DiffTree as their nodes are usually rendered, on the colour of the row's
 * state; blank rows stay empty.
 */
public class DiffCharlesTreeCellRenderer extends CharlesTreeCellRenderer {

    private Color stateColor;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The renderer is reused for every row, so it resets here; otherwise one row's colour
        // would carry over to the next.
        stateColor = null;
        if (value instanceof DiffTree.Node) {
            DiffTree.Node node = (DiffTree.Node) value;
            stateColor = node.getState().getColor();
            // The base renderer is given the node's value, so it draws it as usual. A blank row
            // passes null.
            value = node.getValue();
        }
        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }

    @Override
    public Color getBackgroundNonSelectionColor() {
        // SAME and BLANK rows, and values that are not DiffTree nodes, keep the usual background.
        return stateColor != null ? stateColor : super.getBackgroundNonSelectionColor();
    }
}
