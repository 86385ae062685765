/*
 * Groups a session's hosts for display. Hosts the focus manager reports as focused sit directly
 * under the session, and all other accepted hosts are gathered under one Other Hosts node placed
 * last. When no host is focused, the grouping node is dropped and every host sits directly under
 * the session. hostNodes and otherHosts track which accepted hosts belong to each group, while
 * childNodes and otherHostsChildren are the lists the tree shows; putChildList can swap both of
 * these in. addChild and removeChild keep the lists in step one host at a time, and refresh
 * rebuilds them after a filter change.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.session.FocusManager;
import com.xk72.charles.gui.session.Refreshable;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Session;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class StructuredSessionTreeModel extends SessionTreeModel implements Refreshable
{
	private final FocusManager focusManager;

	/**
	 * Built over the otherHosts list itself, so getContained returns the same list this class
	 * fills and clears.
	 */
	private final ModelNode otherHostsNode;
	private final List<ModelNode> otherHosts = new ArrayList<ModelNode>();
	private final List<ModelNode> hostNodes = new ArrayList<ModelNode>();

	private List<ModelNode> otherHostsChildren = new ArrayList<ModelNode>();
	private List<ModelNode> childNodes = new PathOrganisingList()
	{
		public int insertPoint(ModelNode o)
		{
			final int size;
			// Keeps the Other Hosts node last by inserting new children just before it when it is
			// the final element. Example: for [a, b, Other Hosts], size is 3 and the insert point
			// is 2.
			if ((size = size()) > 0 && get(size - 1) == otherHostsNode)
			{
				return size - 1;
			}
			else
			{
				return size;
			}
		}
	};

	/**
	 * Null means every host is accepted.
	 */
	private NodeFilter nodeFilter;

	public StructuredSessionTreeModel(FocusManager focusManager, Session session)
	{
		super(session);

		this.focusManager = focusManager;
		
		this.focusManager.addRefreshable(this);

		otherHostsNode = new OtherHostsNode(session, otherHosts);

		// Each session child is cast to Host, so every session child must be a Host. nodeFilter is
		// always null during construction, so all children are taken.
		for (ModelNode modelNode : session.getChildren())
		{
			if(nodeFilter == null || nodeFilter.accepts(modelNode))
			{
				if (focusManager.isFocused((Host) modelNode))
				{
					hostNodes.add(modelNode);
				}
				else
				{
					otherHosts.add(modelNode);
				}
			}
		}

		// With no focused host there is no grouping node. Otherwise the focused hosts come first,
		// followed by the Other Hosts node, which holds the rest.
		if (hostNodes.isEmpty())
		{
			childNodes.addAll(otherHosts);
		}
		else
		{
			childNodes.addAll(hostNodes);
			otherHostsChildren.addAll(otherHosts);
			childNodes.add(otherHostsNode);
		}
	}

	public final List<ModelNode> getChildList(ModelNode node, boolean create)
	{
		// The session and the Other Hosts node use the lists held in fields; every other node uses
		// the superclass's lists.
		if (node == session)
		{
			return childNodes;
		}
		else if (node == otherHostsNode)
		{
			return otherHostsChildren;
		}
		else
		{
			return super.getChildList(node, create);
		}
	}

	@Override
	protected final void putChildList(ModelNode modelnode, List<ModelNode> children)
	{
		// Replacement lists for the session and the Other Hosts node are written back into the
		// fields that getChildList reads, so both methods stay consistent.
		if (modelnode == session)
		{
			this.childNodes = children;
		}
		else if (modelnode == otherHostsNode)
		{
			this.otherHostsChildren = children;
		}
		else
		{
			super.putChildList(modelnode, children);
		}
	}

	@Override
	protected final List<ModelNode> createChildList(ModelNode modelnode)
	{
		if (modelnode == session)
		{
			// A replacement session list is built from childNodes and keeps the same rule of
			// inserting before a trailing Other Hosts node.
			return new PathOrganisingList(childNodes)
			{
				public int insertPoint(ModelNode o)
				{
					final int size;
					if ((size = size()) > 0 && get(size - 1) == otherHostsNode)
					{
						return size - 1;
					}
					else
					{
						return size;
					}
				}
			};
		}
		else if (modelnode == otherHostsNode)
		{
			// The Other Hosts list is replaced by a plain copy of its current children.
			return new ArrayList<ModelNode>(otherHostsChildren);
		}
		else
		{
			return super.createChildList(modelnode);
		}
	}

	public final void setNodeFilter(NodeFilter nodeFilter)
	{
		// The hosts are regrouped at once; a null filter accepts every host.
		this.nodeFilter = nodeFilter;

		refresh();
	}

	/**
	 * Recomputes both groups from the session's current children. It then edits the visible lists
	 * in place through syncChildList, insertIntoList and removeFromList rather than rebuilding the
	 * tree.
	 */
	public final void refresh()
	{
		hostNodes.clear();
		otherHosts.clear();

		for (ModelNode modelNode : session.getChildren())
		{
			if (nodeFilter == null || nodeFilter.accepts(modelNode))
			{
				if (focusManager.isFocused((Host) modelNode))
				{
					hostNodes.add(modelNode);
				}
				else
				{
					otherHosts.add(modelNode);
				}
			}
		}

		final List list = getChildList(session, false);
		final List otherHostsList = getChildList(otherHostsNode, false);

		// With no focused hosts, the unfocused hosts are shown directly under the session, the
		// grouping node is dropped, and its list is emptied.
		if (hostNodes.isEmpty())
		{
			syncChildList(session, list, otherHosts);
			removeFromList(session, list, otherHostsNode);
			otherHostsList.clear();
		}
		else
		{
			syncChildList(session, list, hostNodes);
			for (final ModelNode node : hostNodes)
			{
				if (insertIntoList(session, list, node))
				{
					removeFromList(otherHostsNode, otherHostsList, node);
				}
			}

			// The grouping node is kept only while some accepted host is unfocused; otherwise it
			// is removed and its list is emptied.
			if(!otherHosts.isEmpty())
			{
				insertIntoList(session, list, otherHostsNode);
				syncChildList(otherHostsNode, otherHostsList, otherHosts);
			}
			else
			{
				removeFromList(session, list, otherHostsNode);
				otherHostsList.clear();
			}
		}
	}

	/**
	 * Perform a list transformation to remove any nodes not in target, and add all nodes from target.
	 *
	 * @param node modelNode for event
	 * @param list list of children
	 * @param target nodes that should be present in children
	 */
	private void syncChildList(ModelNode node, List<ModelNode> list, List<ModelNode> target)
	{
		int size = list.size();
		// Removal walks by index. After each removal, j and size step back so the element that
		// shifted into slot j is checked next. Example: with list [a, b, c] and target [c], a is
		// removed at j=0, j returns to 0, b is removed there, and c stays.
		for (int j = 0; j < size; j++)
		{
			ModelNode child = list.get(j);
			if (!target.contains(child))
			{
				removeChildAt(node, list, child, false, j);
				j--;
				size--;
			}
		}

		for (final ModelNode child : target)
		{
			insertIntoList(node, list, child);
		}
	}

	/**
	 * Runs when the first host becomes focused. All current session children move under the
	 * grouping node, which becomes the only session child, and a single structure-changed event
	 * replaces per-node events.
	 */
	private void moveChildrenToOtherHosts()
	{
		final List list = getChildList(session, false);
		final List otherHostsList = getChildList(otherHostsNode, false);
		otherHostsList.addAll(list);
		list.clear();
		list.add(otherHostsNode);

		fireStructureChanged(session);
	}

	/**
	 * The reverse step, run when the last focused host goes. The grouping node is removed, its
	 * children move back under the session, and a single structure-changed event follows.
	 */
	private void moveOtherHostsToStart()
	{
		final List list = getChildList(session, false);
		final List otherHostsList = getChildList(otherHostsNode, false);

		list.remove(otherHostsNode);
		list.addAll(otherHostsList);
		otherHostsList.clear();
		
		fireStructureChanged(session);
	}

	/**
	 * Sorting the session also sorts Other Hosts with the same comparator, so hosts at both levels
	 * follow one order.
	 */
	public final void setComparator(ModelNode node, Comparator<ModelNode> comparator)
	{
		if (node == session)
		{
			super.setComparator(otherHostsNode, comparator);
		}

		super.setComparator(node, comparator);
	}

	/**
	 * Wraps the given comparator so that the Other Hosts node sorts after all other children.
	 */
	protected final RootFirstComparator createSortedList(Comparator<ModelNode> comparator)
	{
		return new RootFirstComparator(otherHostsNode, comparator);
	}

	public final void addChild(ModelNode parent, ModelNode modelNode)
	{
		if (modelNode instanceof Host)
		{
			// Hosts rejected by the filter are not added at all.
			if (nodeFilter != null && !nodeFilter.accepts(modelNode))
			{
				return;
			}

			// When the first host becomes focused, all existing children first move under Other
			// Hosts; the host itself is then added to the session below.
			if (focusManager.isFocused((Host)modelNode))
			{
				if (hostNodes.isEmpty())
				{
					moveChildrenToOtherHosts();
				}

				this.hostNodes.add(modelNode);
			}
			else
			{
				// The grouping node is added to the session when the first unfocused host arrives
				// while focused hosts exist.
				if (otherHosts.isEmpty())
				{
					if (!this.hostNodes.isEmpty())
					{
						super.addChild(this.session, this.otherHostsNode);
					}
				}

				this.otherHosts.add(modelNode);

				// While focused hosts exist, an unfocused host goes under Other Hosts instead of
				// its given parent. When there are none, it falls through and goes straight under
				// the parent.
				if (!hostNodes.isEmpty())
				{
					super.addChild(this.otherHostsNode, modelNode);
					return;
				}
			}
		}
		// Nodes that are not hosts skip the grouping and are added to the given parent.
		super.addChild(parent, modelNode);
	}

	public final void removeChild(ModelNode parent, ModelNode modelNode)
	{
		if (modelNode instanceof Host)
		{
			// Focus is read at removal time, and it decides which group the host is taken from.
			if (focusManager.isFocused((Host)modelNode))
			{
				this.hostNodes.remove(modelNode);
				super.removeChild(parent, modelNode);
				
				// Removing the last focused host ungroups the tree: the children of Other Hosts
				// move back under the session.
				if (hostNodes.isEmpty())
				{
					moveOtherHostsToStart();
				}
			}
			else
			{
				this.otherHosts.remove(modelNode);
				// Without focused hosts, the host sits directly under its parent. With focused
				// hosts, it sits under Other Hosts, and that node is itself removed once no
				// unfocused hosts are left.
				if (hostNodes.isEmpty())
				{
					super.removeChild(parent, modelNode);
				}
				else
				{
					super.removeChild(this.otherHostsNode, modelNode);
					if (this.otherHosts.isEmpty())
					{
						super.removeChild(this.session, this.otherHostsNode);
					}
				}
			}
			// Once both groups are empty, the session's list is passed to ensureSorted.
			if (this.hostNodes.isEmpty() && this.otherHosts.isEmpty())
			{
				ensureSorted(this.session);
			}
		}
		else
		{
			super.removeChild(parent, modelNode);
		}
	}

	/**
	 * A host rejected by the filter gets a null parent, and a host in the Other Hosts list reports
	 * that node as its parent. Every other case is left to the superclass.
	 */
	protected final ModelNode getParentNode(ModelNode node)
	{
		if (node instanceof Host)
		{
			if (nodeFilter != null && !nodeFilter.accepts(node))
			{
				return null;
			}
			else if (getChildList(otherHostsNode, false).contains(node))
			{
				return otherHostsNode;
			}
		}

		return super.getParentNode(node);
	}
}
