package com.xk72.charles.gui.lib;

import javax.swing.tree.TreePath;

/*
 * A filter to be applied to nodes of a JTree.  Used to
 * determine which nodes, from the entire tree, should be
 * processed by a client operation that is being applied to
 * some user-important subset of the tree.
 */
public interface TreeNodeFilter {
  /*
   * Return true if the operation should be performed on
   * this node and false otherwise.
   */
  public boolean accept (TreePath node);
}
