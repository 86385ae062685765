/*
 * Shows a navigator model's items in a Swing tree and maps between tree positions, tree selection
 * and items of type T. The constructor builds a NavigatorTree over the model's TreeModel, attaches
 * an ExpandOnInsertListener to that model and a HighlightSettingListener to the interface
 * configuration, and registers itself for selection events, which it forwards through
 * notifySelectionChanged. An item is a node's user object when the node is a
 * DefaultMutableTreeNode, otherwise the node itself. select(T) finds the item's path and either
 * selects it later on the event thread, or records it as pending and runs the registered tasks.
 */
package com.xk72.charles.gui.navigator;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.lib.tree.HighlightTree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public abstract class AbstractNavigator<T> extends Navigator<T> implements TreeSelectionListener
{
    /**
     * Protected so the listener and task classes in this package can reach the tree directly.
     */
    protected HighlightTree tree;

    private TreeNavigatorModel<T> navigatorModel;
    /**
     * Kept at runtime so getSelectedNodes can build an array of the real item type, which generics
     * alone cannot supply.
     */
    private final Class<T> itemType;

    public AbstractNavigator(TreeNavigatorModel<T> navigatorModel, Class<T> itemType)
    {
        super(navigatorModel);

        this.itemType = itemType;

        TreeModel treeModel = navigatorModel.getTreeModel();

        UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        // Highlighting starts from the configured value; HighlightSettingListener keeps it in step
        // afterwards.
        tree = new NavigatorTree(this, treeModel, configuration.isHighlightTreeChanges());

        treeModel.addTreeModelListener(new ExpandOnInsertListener(this));

        // Stores this navigator on the component under this key, so code holding only the
        // component can find it.
        tree.putClientProperty("charles.Navigator", this);

        tree.addTreeSelectionListener(this);
        // With the root hidden and without root handles, the root's children appear as the top
        // rows.
        tree.setShowsRootHandles(false);
        tree.setRootVisible(false);

        tree.setDragEnabled(true);
        // Drops can land either on a node or between nodes.
        tree.setDropMode(DropMode.ON_OR_INSERT);
        
        UIUtils.styleTree(tree);

        configuration.addPropertyChangeListener("highlightTreeChanges", new HighlightSettingListener(this));

        this.navigatorModel = navigatorModel;
    }
    
    @Override
    public final JComponent getComponent()
    {
        return tree;
    }

    @Override
    public final T getItemAt(int x, int y)
    {
        // If there are no nodes at the point, return null
        T result = null;
        // A row of -1 means no node lies under the point; the path is then null as well, so the
        // check also guards the dereference below.
        int row = tree.getRowForLocation(x, y);
        TreePath path = tree.getPathForLocation(x, y);
        if (row != -1)
        {
            Object nodeData = path.getLastPathComponent();
            if (nodeData instanceof DefaultMutableTreeNode)
            {
                nodeData = ((DefaultMutableTreeNode)nodeData).getUserObject();
            }

            // The cast is unchecked under erasure, so the value is returned without verifying its
            // type.
            result = (T)nodeData;
        }
        return result;
    }

    @Override
    public final T[] getSelectedNodes()
    {
        // Stays null, not an empty array, when nothing is selected or every selected node has a
        // null user object.
        T[] items = null;
        TreePath[] paths = tree.getSelectionPaths();

        if (paths != null)
        {
            List<Object> list = new ArrayList<Object>();

            for (TreePath path : paths)
            {
                Object node = path.getLastPathComponent();

                if (node != null)
                {
                    Object nodeData = node;
                    if (node instanceof DefaultMutableTreeNode)
                    {
                        nodeData = ((DefaultMutableTreeNode)node).getUserObject();
                    }

                    if (nodeData != null)
                    {
                        list.add(nodeData);
                    }
                }
            }

            if (!list.isEmpty())
            {
                // Array.newInstance gives a real array of itemType; for example, two selected
                // nodes with itemType ModelNode yield a ModelNode[2], which callers may cast to
                // that type.
                items = list.toArray((T[])Array.newInstance(itemType, list.size()));
            }
        }

        return items;
    }

    @Override
    public final void selectAt(int x, int y)
    {
        TreePath path = tree.getPathForLocation(x, y);

        // A click on an already selected row leaves a multiple selection intact; any other row
        // replaces the selection with this single path.
        if (!tree.isPathSelected(path))
        {
            tree.setSelectionPath(path);
        }
    }

    @Override
    public final boolean select(T item)
    {
        TreePath path = navigatorModel.findPath(item);
        // Only the last item asked for is kept pending, and only while it is not found.
        pendingSelection.setItem(path == null ? item : null);
        if (path != null)
        {
            // Select the path later on the event dispatch thread
            SwingUtilities.invokeLater(new SelectPathTask(this, path));
            return true;
        }
        else
        {
            // The item is not in the model, so every registered task is run and false is returned.
            taskRegistry.executeAll(item);
        }

        return false;
    }

    @Override
    public final boolean select(T[] items)
    {
        // A single item goes through select(T), which selects later on the event thread; several
        // items are selected at once.
        if (items.length == 1)
        {
            return select(items[0]);
        }
        else
        {
            // An empty array also lands here: the selection is cleared and false is returned.
            boolean selected = false;

            tree.clearSelection();

            for (T item : items)
            {
                TreePath path = navigatorModel.findPath(item);
                if (path != null)
                {
                    // makeVisible expands the ancestors so the path has a row before it is added
                    // and scrolled to.
                    tree.makeVisible(path);
                    tree.addSelectionPath(path);
                    tree.scrollPathToVisible(path);

                    selected = true;
                }
            }
        
            // True if at least one of the items was found in the model.
            return selected;
        }
    }
    
    @Override
    public void valueChanged(TreeSelectionEvent event)
    {
        // Every selection change is forwarded, whether it came from the user or from the select
        // methods.
        notifySelectionChanged();
    }

    @Override
    protected final <S> boolean matches(NavigatorFilter<S> filter, S mask, T element)
    {
        // The mask is tested against the item's toString text; a null element would throw here.
        String value = element.toString();
        return filter.accept(mask, value);
    }
}
