/*
 * Sets up a navigator tree over ModelNode values from the given navigator model. The root is
 * hidden, root handles are shown, rows draw through SessionTreeCellRenderer and expansion events
 * go to a TreeExpansionHandler. Both pattern and text matching accept every value, so a filter
 * never hides a node.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.navigator.AbstractNavigator;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.model.ModelNode;

import java.util.regex.Pattern;

public final class ListNavigator extends AbstractNavigator {
    public ListNavigator(TreeNavigatorModel<ModelNode> navigatorModel) {
        super(navigatorModel, ModelNode.class);
        // Mode 4 is TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION, so several unconnected rows
        // can be selected at once.
        super.tree.getSelectionModel().setSelectionMode(4);
        super.tree.setShowsRootHandles(true);
        super.tree.setRootVisible(false);
        super.tree.setCellRenderer(new SessionTreeCellRenderer());
        super.tree.addTreeExpansionListener(new TreeExpansionHandler());
    }

    private static boolean isSessionNodeVisible() {
        return true;
    }

    private static boolean isSessionNodeEnabled() {
        return true;
    }

    @Override
    public final boolean matchesPattern(Pattern pattern, Object value) {
        return true;
    }

    @Override
    public final boolean matchesText(String text, Object value) {
        return true;
    }
}
