/*
 * Flat tree of pending breakpoint hits under one root, plus a map from each hit to its node for
 * path lookup. addItem appends a node, reloads the tree and runs executeAll from TaskRegistry;
 * removeItem drops the node and runs scanAll. The navigator calls findPath to turn a hit into a
 * tree path for selection.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.navigator.TaskRegistry;
import com.xk72.charles.gui.navigator.TreeNavigatorModel;

import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public final class BreakpointsTreeModel extends TaskRegistry<BreakpointHit>
    implements TreeNavigatorModel {
  private DefaultTreeModel treeModel;
  private DefaultMutableTreeNode rootNode;
  /**
   * Keyed weakly by hit; isEmpty and size count entries here, not tree children.
   */
  private final Map<BreakpointHit, DefaultMutableTreeNode> nodes;

  public BreakpointsTreeModel() {
    nodes = new WeakHashMap<BreakpointHit, DefaultMutableTreeNode>();
    // The root reports itself as a non-leaf even with no children, so the renderer never treats it
    // as a hit.
    rootNode = new DefaultMutableTreeNode(this) {
      @Override
      public boolean isLeaf() {
        return false;
      }
    };
    rootNode.setAllowsChildren(true);
    treeModel = new DefaultTreeModel(rootNode);
  }

  @Override
  public final TreeModel getTreeModel() {
    return treeModel;
  }

  private TreePath pathFor(BreakpointHit breakpoint) {
    DefaultMutableTreeNode node = nodes.get(breakpoint);
    if (node != null) {
      return new TreePath(node.getPath());
    } else {
      return null;
    }
  }

  public final void addItem(BreakpointHit breakpoint) {
    DefaultMutableTreeNode host = new DefaultMutableTreeNode(breakpoint);
    rootNode.add(host);
    nodes.put(breakpoint, host);
    treeModel.reload();
    executeAll(breakpoint);
  }

  public final void removeItem(BreakpointHit breakpoint) {
    // A hit that is not in the map is ignored, and scanAll runs only when a node was actually
    // removed.
    DefaultMutableTreeNode node = nodes.remove(breakpoint);
    if (node != null) {
      treeModel.removeNodeFromParent(node);
      scanAll(breakpoint);
    }
  }

  public final boolean isEmpty() {
    return nodes.isEmpty();
  }

  public final int size() {
    return nodes.size();
  }

  public final BreakpointHit getFirstItem() {
    // Reads the first tree child rather than the map; since addItem appends, this is the earliest
    // added hit still present.
    if (rootNode.getChildCount() > 0) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(0);
      return (BreakpointHit) node.getUserObject();
    } else {
      return null;
    }
  }

  @Override
  public final TreePath findPath(Object item) {
    return pathFor((BreakpointHit) item);
  }
}
