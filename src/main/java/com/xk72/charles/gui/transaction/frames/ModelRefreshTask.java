/*
 * Refreshes a ModelViewBase on the Swing event thread, setting the viewer's refresh flags under
 * its lock while reapplyCurrent runs unlocked.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.SwingUtilities;

final class ModelRefreshTask implements Runnable
{
    private ModelViewBase viewer;

    ModelRefreshTask(ModelViewBase viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public final void run()
    {
        synchronized (viewer)
        {
            ((ModelViewBase)viewer).refreshing = true;
            viewer.pendingRefresh = false;
        }
        viewer.reapplyCurrent();
        synchronized (viewer)
        {
            ((ModelViewBase)viewer).refreshing = false;
            ((ModelViewBase)viewer).refreshScheduled = false;
            // An event that arrived during reapplyCurrent set pendingRefresh, so the task reposts
            // itself once; refreshScheduled stays true, so scheduleRefresh queues no duplicate.
            if (((ModelViewBase)viewer).pendingRefresh)
            {
                ((ModelViewBase)viewer).refreshScheduled = true;
                SwingUtilities.invokeLater(this);
            }
        }
    }
}
