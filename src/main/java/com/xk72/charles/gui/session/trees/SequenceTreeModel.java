package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.TreeNavigatorModel;
import com.xk72.charles.gui.session.selection.NodeListModel;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public final class SequenceTreeModel extends NodeListModel implements TreeNavigatorModel
{
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode rootNode;

	public SequenceTreeModel(Session session, NodeSelector nodeSelector)
	{
		super(session, nodeSelector);
	}

	protected final void initialize()
	{
		// isLeaf is always false so the root shows as expandable even while the sequence is empty.
		rootNode = new DefaultMutableTreeNode(getSession())
		{
			public boolean isLeaf()
			{
				return false;
			}
		};
		rootNode.setAllowsChildren(true);

		treeModel = new DefaultTreeModel(rootNode);
	}

	/**
	 * Index i must equal the node's list position, since rows under the root mirror the list
	 * order.
	 */
	protected final void fireNodeInserted(ModelNode node, int i)
	{
		final DefaultMutableTreeNode mutableTreeNode = new DefaultMutableTreeNode(node);
		treeModel.insertNodeInto(mutableTreeNode, rootNode, i);
	}

	protected final void fireRowRemoved(int i)
	{
		// The child is read before removal because the removal event must carry the removed node.
		final TreeNode childAt = rootNode.getChildAt(i);
		rootNode.remove(i);
		treeModel.nodesWereRemoved(rootNode, new int[]{i}, new Object[]{childAt});
	}

	private synchronized TreePath lookupPath(ModelNode node)
	{
		DefaultMutableTreeNode child;
		// The path is found by the node's list index, so the list and the root's children must
		// stay in the same order. A node whose insert is still queued for the event thread has no
		// index yet, and so no path.
		int i = indexOf(node);
		if (i >= 0 && (child = (DefaultMutableTreeNode)rootNode.getChildAt(i)) != null)
		{
			return new TreePath(child.getPath());
		}
		return null;
	}

	public final TreeModel getTreeModel()
	{
		return treeModel;
	}

	protected final void fireNodeChanged(int i)
	{
		treeModel.nodeChanged(rootNode.getChildAt(i));
	}

	public final TreePath findPath(Object value)
	{
		return lookupPath((ModelNode)value);
	}
}
