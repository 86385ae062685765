/*
 * Reacts to every property change it receives by asking the owning ProxyManager to reapply
 * throttling; the event's contents are ignored.
 */
package com.proxy.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ThrottlingConfigListener implements PropertyChangeListener
{
    private ProxyManager owner;

    ThrottlingConfigListener(ProxyManager manager)
    {
        this.owner = manager;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        this.owner.applyThrottling();
    }
}
