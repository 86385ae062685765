package com.xk72.charles.gui.lib;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Contains methods to simplify configuring the expansion state of
 * a JTree, providing finer-grained control over the tree expansion
 * than that provided by the default JTree methods.
 * 
 * A TreeNodeFilter may be provided to methods that expand a
 * group of sub-trees, for example expandTree().  Only paths of the
 * JTree accepted by the filter are included in the expansion or
 * contraction process.
 */
final public class TreeSetup {
  public static void expandAll (JTree tree, boolean expand) {
    expandAll(tree, expand, acceptAll);
  }

  private static void expandAll (JTree tree,
                                 boolean expand,
                                 TreeNodeFilter filter) {
    expandTree(tree, expand, UNLIMITED_DEPTH, filter);
  }
  
  public static void expandAll (JTree tree,
                                boolean expand,
                                int maxDepth) {
    expandTree(tree, expand, maxDepth, acceptAll);
  }

  /**
   * The walk visits every node down to maxDepth levels; the filter only decides which paths are
   * expanded or collapsed.
   */
  public static void expandTree (JTree tree,
                                 boolean expand,
                                 int maxDepth,
                                 TreeNodeFilter filter) {
    Object root = tree.getModel().getRoot();
    TreePath rootPath = new TreePath(root);
    
    setExpandedRecursive(tree, rootPath, expand, maxDepth, filter);
  }

  public static void setExpanded (JTree tree,
                                  TreePath path,
                                  boolean expand) {
    setExpandedRecursive(tree, path, expand, acceptAll);
  }

  private static void setExpandedRecursive (JTree tree,
                                            TreePath path,
                                            boolean expand,
                                            TreeNodeFilter filter) {
	  setExpandedRecursive(tree, path, expand, UNLIMITED_DEPTH, filter);
  }

  private static void setExpandedRecursive (JTree tree,
                                            TreePath path,
                                            boolean expand,
                                            int maxDepth) {
	  setExpandedRecursive(tree, path, expand, maxDepth, acceptAll);
  }
  
  private static void setExpandedRecursive (JTree tree,
                                            TreePath path,
                                            boolean expand,
                                            int maxDepth,
                                            TreeNodeFilter filter) {
	  setExpandedRecursive(tree, path, expand, maxDepth, filter, new HashSet<Object>());
  }

  /**
   * Children are handled before their parent, so the given path's own state is set last. maxDepth
   * 0 affects only this path, 1 this path and its children, and so on.
   */
  private static void setExpandedRecursive (JTree tree,
                                            TreePath path,
                                            boolean expand,
                                            int maxDepth,
                                            TreeNodeFilter filter,
                                            Set<Object> ancestry) {
	if (maxDepth > 0) {
		Object node = path.getLastPathComponent();
		// The set holds every node visited in this walk, not just ancestors. A node reached twice,
		// or a cycle in the model, is descended into only once, though the filter still runs for
		// each path.
		if (!ancestry.contains(node)) {
			ancestry.add(node);
		    TreeModel model = tree.getModel();
		    if (model.getChildCount(node) >= 0) {
		      int children = model.getChildCount(node);
		      for (int n = 0; n < children;  ++n) {
		        TreePath childPath = path.pathByAddingChild(model.getChild(node, n));
		        setExpandedRecursive(tree, childPath, expand, maxDepth - 1, filter, ancestry);
		      }
		    }
		}
	}
    if (filter.accept(path)) {
      if (expand) {
        tree.expandPath(path);
      } else {
        tree.collapsePath(path);
      }
    }
  }
  
   /**
    * State is recorded by row index, so it only restores correctly while the rows line up as they
    * did when saved.
    */
   public static boolean[] saveExpandedRows (JTree tree) {
    int rowCount = tree.getRowCount();
    boolean[] rows = new boolean[rowCount];
    for (int n = 0; n < rowCount; ++n) {
      rows[n] = tree.isExpanded(n);
    }
    return rows;
  }

  /**
   * Rows are applied top down, and expanding a row inserts rows below it. Indices at or past the
   * current row count have no effect.
   */
  public static void restoreExpandedRows (boolean[] rows, JTree tree) {
    for (int n = 0; n < rows.length; ++n) {
      if (rows[n]) {
        tree.expandRow(n);
      } else {
        tree.collapseRow(n);
      }
    }
  }

  /*
   * Translates a tree path in one tree into the equivalent path
   * in an equivalent tree model.
   */
  public static TreePath translatePath (TreePath oldPath,
                                        JTree oldTree,
                                        JTree newTree) {
    // Each level is matched by child index, not by equality, so the new model must have the same
    // shape. Returns null when a step has no counterpart.
    Object[] oldPathItems = oldPath.getPath();
    Object[] translatedPath = new Object[oldPathItems.length];
    translatedPath[0] = newTree.getModel().getRoot();

    for (int n = 1; n < oldPathItems.length; ++n) {
      int index = oldTree.getModel().getIndexOfChild(oldPathItems[n - 1],
                                                     oldPathItems[n]);
      if (index == -1) return null;
      Object child = newTree.getModel().getChild(translatedPath[n - 1], index);
      if (child == null) return null;
      translatedPath[n] = child;
    }
    return new TreePath(translatedPath);
  }

  /*
   * Translates a tree path in one tree into the equivalent path
   * in an equivalent tree model via row-mapping.
   */
  public static TreePath translatePathByRow (TreePath oldPath,
                                             JTree oldTree,
                                             JTree newTree) {
    // A path under a collapsed node has no row, so it translates to null.
    int row = oldTree.getRowForPath(oldPath);
    return row != -1
           ? newTree.getPathForRow(row)
           : null;
  }

  /*
   * Creates and registers to two trees a listener which ensures that
   * equivalent mappings in the tree expand and collapse together.
   */
  public static void linkExpansion (JTree oldTree,
                                    JTree newTree,
                                    boolean preserveStructure) {
    // One listener is registered on each tree, with the trees passed in opposite order.
    oldTree.addTreeExpansionListener(
        new TreeExpansionSync2(preserveStructure, oldTree, newTree));
    newTree.addTreeExpansionListener(
        new TreeExpansionSync(preserveStructure, newTree, oldTree));
  }
  
  /**
   * Acceptor for TreeNodeFilter that accepts all TreePaths
   */
  private static final TreeNodeFilter acceptAll = new TreeNodeFilter() {
  	public boolean accept(TreePath path) {
  		return true;
  	}
  };
  
  /**
   * Large enough that the walk never stops early, since each level only subtracts one.
   */
  private static final int UNLIMITED_DEPTH = Integer.MAX_VALUE;
    
}
