/*
 * Copies a toggle's selection into the SSL-decryption flag of a proxy configuration, then asks the
 * proxy manager to apply the configuration.
 */
package com.xk72.charles.gui;

import com.proxy.charles.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class DecryptSslItemListener implements ItemListener {

    private ProxyConfiguration configuration;
    private ProxyManager target;
    private ToolbarHost toolbarHost;

    DecryptSslItemListener(ToolbarHost toolbarHost, ProxyConfiguration configuration, ProxyManager target) {
        this.configuration = configuration;
        this.target = target;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        configuration.setDecryptSSL(event.getStateChange() == ItemEvent.SELECTED);
        // Runs after the setter so that the manager applies the value just written, not the
        // previous one.
        target.applyProxyConfiguration();
    }

}
