package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;

import javax.swing.SwingUtilities;

final class ViewerLoadTask implements Runnable
// end class definition
{
    final Transaction transaction;
    final int row;
    final AbstractViewer viewer;

    ViewerLoadTask(AbstractViewer viewer, Transaction transaction, int row)
    // begin constructor
    {
        this.viewer = viewer;
        this.transaction = transaction;
        this.row = row;
    } // end constructor

    @Override
    public final void run()
    // begin method run
    {
        synchronized (viewer.lock)
        {
            // Skips the work if a newer load replaced this one before it started.
            if (viewer.currentTask != this)
            {
                return;
            }
        }

        // load the viewer, without synchronization
        final ViewerComponent viewerComponent = viewer.loadViewer(transaction, row);

        // Checked again because another load may have been scheduled while loadViewer ran; a stale
        // result is dropped.
        synchronized (viewer.lock)
        {
            if (viewer.currentTask == this)
            {
                // put the loaded viewer into place
                final ViewerUpdateTask updateTask = new ViewerUpdateTask(this, viewerComponent);
                SwingUtilities.invokeLater(updateTask);
                // Cleared under the same lock, so a later task sees that no load is pending.
                viewer.currentTask = null;
            }
        }
    } // end method run

} // end class definition
