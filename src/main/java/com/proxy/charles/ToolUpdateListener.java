package com.proxy.charles;

import com.xk72.charles.tools.lib.CharlesTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Calls update on the given CharlesTool whenever a property change arrives, regardless of which
 * property changed or what its new value is.
 */
final class ToolUpdateListener implements PropertyChangeListener
{
    private CharlesTool tool;

    private CharlesContext context;

    ToolUpdateListener(CharlesContext charlesContext, CharlesTool charlesTool)
    {
        this.tool = charlesTool;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        this.tool.update();
    }
}
