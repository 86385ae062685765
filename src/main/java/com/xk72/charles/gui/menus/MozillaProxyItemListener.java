/*
 * Switches the Firefox proxy setting as a check item is toggled. Selecting it enables the setting,
 * and if that reports failure the shared inactive-proxy-servers error is shown; deselecting it
 * disables the setting.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.ProxyIntegration;
import com.xk72.charles.mozilla.MozillaProxySettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class MozillaProxyItemListener implements ItemListener {
    private ProxyMenu proxyMenu;

    MozillaProxyItemListener(ProxyMenu proxyMenu) {
    }

    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            if (!ProxyIntegration.enableFirefoxProxy(true))
                ProxyMenu.showInactiveProxyServersError();
        } else {
            MozillaProxySettings.disable();
        }
    }
}
