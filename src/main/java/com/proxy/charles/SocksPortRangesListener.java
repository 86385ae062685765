/*
 * Property-change listener that pushes each new value onto a SOCKS server's HTTP port ranges. The
 * event's new value must be an int array or the cast throws ClassCastException; a null value
 * passes through unchanged.
 */
package com.proxy.charles;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class SocksPortRangesListener implements PropertyChangeListener
{
    private SOCKSProxyServer proxy;
    private ProxyManager owner;

    SocksPortRangesListener(ProxyManager manager, SOCKSProxyServer server)
    {
        this.proxy = server;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        this.proxy.setHttpPortRanges((int[])event.getNewValue());
    }
}
