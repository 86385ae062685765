/*
 * Keeps a checkbox menu item's selection equal to an observed "enabled" property and ignores
 * events for every other property.
 */
package com.xk72.charles.gui.menus;

import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class EnabledCheckBoxMirror implements PropertyChangeListener {

    private JCheckBoxMenuItem checkBoxItem;
    private ItemListener listener;
    private ProxyMenu proxyMenu;

    EnabledCheckBoxMirror(ProxyMenu proxyMenu, JCheckBoxMenuItem menuItem, ItemListener listener) {
        this.checkBoxItem = menuItem;
        this.listener = listener;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("enabled")) {
            // The item listener is detached while setSelected runs, because a change of selection
            // fires item events that would otherwise reach the listener as if the user had
            // clicked.
            checkBoxItem.removeItemListener(listener);
            // The new value must be a non-null Boolean, since a null fails when it is unboxed.
            checkBoxItem.setSelected((Boolean)evt.getNewValue());
            checkBoxItem.addItemListener(listener);
        }
    }

}
