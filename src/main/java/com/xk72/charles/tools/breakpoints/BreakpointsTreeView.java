/*
 * Navigator over BreakpointHit items that allows one selected node at a time and draws its rows
 * with the breakpoints renderer.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.navigator.AbstractNavigator;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;

import javax.swing.tree.TreeSelectionModel;

final class BreakpointsTreeView extends AbstractNavigator<BreakpointHit> {
  public BreakpointsTreeView(TreeNavigatorModel<BreakpointHit> model) {
    super(model, BreakpointHit.class);

    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(new BreakpointsTreeCellRenderer());
  }
}
