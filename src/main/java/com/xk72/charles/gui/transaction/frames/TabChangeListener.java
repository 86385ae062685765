/*
 * Calls reapplyCurrent on the tabbed frame at each tab selection change, so the current data is
 * applied again with the new tab selected.
 */
package com.xk72.charles.gui.transaction.frames;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TabChangeListener implements ChangeListener
{
    private AbstractTabbedModelViewFrame viewer;

    TabChangeListener(AbstractTabbedModelViewFrame viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public final void stateChanged(ChangeEvent changeEvent)
    {
        viewer.reapplyCurrent();
    }
}
