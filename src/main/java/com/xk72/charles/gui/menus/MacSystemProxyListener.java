/*
 * Turns the macOS system proxy on when the checkbox becomes selected and off when it is
 * deselected.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.macos.MacOSManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MacSystemProxyListener implements ItemListener {

    private ProxyMenu proxyMenu;

    MacSystemProxyListener(ProxyMenu proxyMenu ) {
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            boolean success = ProxyIntegration.enableMacOSProxy();
            // If enabling fails, only an error is shown; this listener leaves the checkbox
            // selected.
            if (!success) {
                ProxyMenu.showInactiveProxyServersError();
            }
        } else {
            MacOSManager.getInstance().disable();
        }
    }
}
