/*
 * Switches the throttling item's label between stop and start text, following the boolean new
 * value of each property event it receives.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

final class ThrottlingMenuItemUpdater implements PropertyChangeListener {

    private JMenuItem menuItem;
    private ProxyMenu proxyMenu;

    ThrottlingMenuItemUpdater(ProxyMenu proxyMenu, JMenuItem menuitem) {
        this.menuItem = menuitem;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // The property name is not checked, so any event with a null value fails when it is
        // unboxed.
        if ((Boolean) evt.getNewValue()) {
            menuItem.setText("Stop Throttling"); // NON-NLS
        } else {
            menuItem.setText("Start Throttling");
        }
    }

}
