/*
 * Mirrors expand and collapse events from one tree onto another. The expand flag chooses how the
 * event path is mapped: TreeSetup.translatePath when true, translatePathByRow when false. When the
 * mapping returns null, the other tree is left unchanged.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

final class TreeExpansionSync2 implements TreeExpansionListener
{
  private JTree tree;
  private JTree otherTree;
  private boolean expand;

  TreeExpansionSync2(boolean expand, JTree tree, JTree otherTree)
  {
    this.expand = expand;
    this.tree = tree;
    this.otherTree = otherTree;
  }

  public final void treeExpanded(TreeExpansionEvent e)
  {
    TreePath other = expand ? TreeSetup.translatePath(e.getPath(), tree, otherTree) : TreeSetup.translatePathByRow(e.getPath(), tree, otherTree);
    if (other != null)
      otherTree.expandPath(other);
  }

  public final void treeCollapsed(TreeExpansionEvent e)
  {
    TreePath other = expand ? TreeSetup.translatePath(e.getPath(), tree, otherTree) : TreeSetup.translatePathByRow(e.getPath(), tree, otherTree);
    if (other != null)
      otherTree.collapsePath(other);
  }
}
