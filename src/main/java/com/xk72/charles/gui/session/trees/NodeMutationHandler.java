/*
 * Declares one callback that applies a change for one node to a child list, given a tree path.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.model.ModelNode;

import java.util.List;

import javax.swing.tree.TreePath;

interface NodeMutationHandler
{
	void handle(TreePath treePath, List<ModelNode> list, ModelNode modelNode);
}
