/*
 * Property-change listener that pushes each new value onto a SOCKS server's HTTP ports. The new
 * value must be an int array or the cast throws ClassCastException; null passes through.
 */
package com.proxy.charles;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class SocksPortsListener implements PropertyChangeListener
{
    private SOCKSProxyServer proxy;
    private ProxyManager owner;

    SocksPortsListener(ProxyManager manager, SOCKSProxyServer server)
    {
        this.proxy = server;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event)
    {
        this.proxy.setHttpPorts((int[])event.getNewValue());
    }
}
