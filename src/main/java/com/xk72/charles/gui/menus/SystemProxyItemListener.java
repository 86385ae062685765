/*
 * Switches the Windows system proxy as a check item is toggled. If enabling it fails, the shared
 * inactive-proxy-servers error is shown; deselecting the item disables the proxy.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.win32.Win32ProxyManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class SystemProxyItemListener implements ItemListener {
    private ProxyMenu proxyMenu;

    SystemProxyItemListener(ProxyMenu proxyMenu) {
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            if (!ProxyIntegration.enableWindowsProxy())
                ProxyMenu.showInactiveProxyServersError();
        } else {
            Win32ProxyManager.disableProxy();
        }
    }
}
