/*
 * Keeps a check item in step with "proxyEnabled" property changes. The item's own listener is
 * detached while its state is set, so the update from the property is not treated as a user
 * toggle.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class ProxyEnabledListener implements PropertyChangeListener {
    private ProxyMenu proxyMenu;
    private JCheckBoxMenuItem menuItem;
    private ItemListener listener;

    ProxyEnabledListener(ProxyMenu proxyMenu, JCheckBoxMenuItem menuItem, ItemListener listener) {
        this.menuItem = menuItem;
        this.listener = listener;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        // All other property names are ignored. The new value must be a non-null Boolean for the
        // unboxing to succeed.
        if (event.getPropertyName().equals("proxyEnabled")) {
            // Without the removal, setSelected would fire the item listener and re-apply the
            // change that just arrived.
            menuItem.removeItemListener(listener);
            menuItem.setSelected((Boolean) event.getNewValue());
            menuItem.addItemListener(listener);
        }
    }
}
