/*
 * Selects one tree path on the navigator's tree, expanding its ancestors first so the path has a
 * row, then scrolling it into view.
 */
package com.xk72.charles.gui.navigator;

import javax.swing.tree.TreePath;

final class SelectPathTask implements Runnable
{
    private TreePath path;
    private AbstractNavigator navigator;

    SelectPathTask(AbstractNavigator navigator, TreePath path)
    {
        this.navigator = navigator;
        this.path = path;
    }

    @Override
    public final void run()
    {
        navigator.tree.makeVisible(path);
        // Replaces any existing selection with this single path.
        navigator.tree.setSelectionPath(path);
        navigator.tree.scrollPathToVisible(path);
    }
}
