/*
 * Mirrors a boolean "enabled" property into a checkbox menu item's checked state and ignores
 * events for any other property name.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class EnabledCheckBoxSync implements PropertyChangeListener {

    private JCheckBoxMenuItem checkBoxItem;
    private ItemListener listener;
    private ProxyMenu proxyMenu;

    EnabledCheckBoxSync(ProxyMenu proxyMenu, JCheckBoxMenuItem menuItem, ItemListener listener) {
        this.checkBoxItem = menuItem;
        this.listener = listener;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("enabled")) {
            // The listener is removed and added back around the update, so setting the selection
            // from code fires no item event to it.
            checkBoxItem.removeItemListener(listener);
            // The new value is unboxed, so it must be a non-null Boolean.
            checkBoxItem.setSelected((Boolean) evt.getNewValue());
            checkBoxItem.addItemListener(listener);
        }
    }

}
