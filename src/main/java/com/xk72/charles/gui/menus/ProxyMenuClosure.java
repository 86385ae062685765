package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;

import javax.swing.JToggleButton;

/**
 * Check state of the Web Interface Settings item. The web interface is not part of this build, so
 * the item is disabled and the model only holds its own state.
 */
final class ProxyMenuClosure extends JToggleButton.ToggleButtonModel {
    private ProxyMenu proxyMenu;
    private CharlesContext context;

    ProxyMenuClosure(ProxyMenu proxyMenu, CharlesContext context) {
        this.proxyMenu = proxyMenu;
        this.context = context;
        // The item starts disabled, and nothing here reacts to selection.
        setEnabled(false);
    }
}
