package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;

import javax.swing.JToggleButton;

/**
 * Check state of the External Proxy Settings item: checked while external proxies are enabled.
 * Choosing the item opens the settings; the check itself always follows the configuration.
 */
final class ExternalProxyEnabledModel extends JToggleButton.ToggleButtonModel {
    private ProxyMenu proxyMenu;
    private CharlesContext context;

    ExternalProxyEnabledModel(ProxyMenu proxyMenu, CharlesContext context) {
        this.proxyMenu = proxyMenu;
        this.context = context;
    }

    /**
     * The value is read from the configuration on every query, so the check shows the current
     * setting. Whatever setSelected stores is ignored here.
     */
    @Override
    public boolean isSelected() {
        return context.getConfiguration().getExternalProxyConfiguration().isEnabled();
    }
}
