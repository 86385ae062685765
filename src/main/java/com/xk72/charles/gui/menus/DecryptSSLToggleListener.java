/*
 * Each action flips the configuration's decrypt-SSL flag and then asks the context's proxy manager
 * to apply the proxy configuration.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DecryptSSLToggleListener implements ActionListener {

    private ProxyConfiguration configuration;
    private CharlesContext context;
    private ProxyMenu proxyMenu;

    DecryptSSLToggleListener(ProxyMenu proxyMenu, ProxyConfiguration configuration, CharlesContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    @Override
    public final void actionPerformed(ActionEvent ev) {
        configuration.setDecryptSSL(!configuration.isDecryptSSL());
        // This runs after the flag change, so the configuration being applied already holds the
        // new value.
        context.getProxyManager().applyProxyConfiguration();
    }

}
