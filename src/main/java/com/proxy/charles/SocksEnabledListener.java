/*
 * Copies a Boolean property onto the SOCKS server's HTTP routing switch; the event's new value
 * must be a non-null Boolean, or the cast or unboxing throws.
 */
package com.proxy.charles;

import com.xk72.proxy.socks.server.SOCKSProxyServer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class SocksEnabledListener implements PropertyChangeListener {
    private SOCKSProxyServer proxyServer;
    private ProxyManager owner;

    SocksEnabledListener(ProxyManager owner, SOCKSProxyServer proxyServer) {
        this.proxyServer = proxyServer;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        this.proxyServer.setHttpRoutingEnabled(((Boolean)propertyChangeEvent.getNewValue()).booleanValue());
    }
}
