package com.xk72.charles.gui.transaction.viewers.lib;

final class ViewerInvalidator implements Runnable
// end class definition
{
    private DelayedViewerUpdate host;

    ViewerInvalidator(DelayedViewerUpdate host)
    // begin constructor
    {
        this.host = host;
    } // end constructor

    @Override
    public final void run()
    // begin method run
    {
        // Shows the loading panel of the owner of the host DelayedViewerUpdate.
        host.owner.showLoadingPanel();
    } // end method run

} // end class definition
