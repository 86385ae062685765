package com.proxy.charles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Registered for proxy configuration changes; the event's property name and values are not read.
 */
final class ProxyConfigListener implements PropertyChangeListener
{
    private ProxyManager owner;

    ProxyConfigListener(ProxyManager manager)
    {
        this.owner = manager;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        // Any change to the proxy settings rebinds the ports and reapplies the SSL and H2 options.
        this.owner.applyProxyConfiguration();
    }
}
