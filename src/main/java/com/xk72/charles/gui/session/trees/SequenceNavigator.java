/*
 * A navigator over a tree of model nodes in which the user can select several nodes that need not
 * be adjacent. Each node is drawn with SessionTreeCellRenderer.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.AbstractNavigator;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.model.ModelNode;

import javax.swing.tree.TreeSelectionModel;

public final class SequenceNavigator extends AbstractNavigator<ModelNode>
{
	public SequenceNavigator(TreeNavigatorModel<ModelNode> model)
	{
		super(model, ModelNode.class);
		
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		tree.setCellRenderer(new SessionTreeCellRenderer());
	}
}
