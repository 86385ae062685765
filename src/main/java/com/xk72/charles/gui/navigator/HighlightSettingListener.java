/*
 * Keeps the navigator tree's highlighting in step with the configuration's highlightTreeChanges
 * property.
 */
package com.xk72.charles.gui.navigator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class HighlightSettingListener implements PropertyChangeListener
{
    private AbstractNavigator navigator;

    HighlightSettingListener(AbstractNavigator navigator)
    {
        this.navigator = navigator;
    }


    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        // Expects a non-null Boolean; a null new value would throw on unboxing.
        boolean highlight = (Boolean)event.getNewValue();
        navigator.tree.setHighlightingEnabled(highlight);
    }
}
