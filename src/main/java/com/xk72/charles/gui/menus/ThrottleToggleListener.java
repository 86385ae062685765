/*
 * Each time the action fires, it reads the proxy manager's throttling flag and sets the opposite
 * value, flipping throttling on or off.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ThrottleToggleListener implements ActionListener {

    private CharlesContext context;
    private ProxyMenu proxyMenu;

    ThrottleToggleListener(ProxyMenu proxyMenu, CharlesContext context) {
        this.context = context;
    }

    @Override
    public final void actionPerformed(ActionEvent ev) {
        context.getProxyManager().setThrottlingEnabled(!context.getProxyManager().isThrottlingEnabled());
    }

}
