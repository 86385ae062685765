/*
 * Sets the SSL proxying item's label from a boolean property change: true shows the stop text and
 * false shows the start text.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class SSLProxyMenuItemUpdater implements PropertyChangeListener {

    private JMenuItem menuItem;
    private ProxyMenu proxyMenu;

    SSLProxyMenuItemUpdater(ProxyMenu proxyMenu, JMenuItem menuitem) {
        this.menuItem = menuitem;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Only the new value is read, not the property name, so a null value fails when it is
        // unboxed.
        if ((Boolean) evt.getNewValue()) {
            menuItem.setText("Stop SSL Proxying");
        } else {
            menuItem.setText("Start SSL Proxying");
        }
    }

}
