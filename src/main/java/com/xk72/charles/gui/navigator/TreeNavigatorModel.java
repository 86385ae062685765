/*
 * Item source that maps items to tree paths and supplies the underlying tree model; a null result
 * from findPath means the item is not in the tree.
 */
package com.xk72.charles.gui.navigator;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public interface TreeNavigatorModel<T> extends ItemSource<T>
{
    TreePath findPath(T item);

    TreeModel getTreeModel();
}
