package com.xk72.charles.gui.transaction.viewers.lib;

/**
 * Passes a loaded component back to its viewer; ViewerLoadTask posts it with invokeLater, so run
 * executes on the event thread.
 */
final class ViewerUpdateTask implements Runnable
// end class definition
{
    private ViewerComponent component;
    private ViewerLoadTask task;

    ViewerUpdateTask(ViewerLoadTask task, ViewerComponent component)
    // begin constructor
    {
        this.task = task;
        this.component = component;
    } // end constructor

    @Override
    public final void run()
    // begin method run
    {
        task.viewer.onViewerLoaded(task.transaction, component);
    } // end method run

} // end class definition
