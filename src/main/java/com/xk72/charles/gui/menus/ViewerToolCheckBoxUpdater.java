/*
 * Copies the configuration's toolEnabled property into the checkbox selection whenever that
 * property changes, and ignores other properties.
 */
package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

final class ViewerToolCheckBoxUpdater implements PropertyChangeListener {

    private JCheckBoxMenuItem checkBoxItem;
    private ViewMenu viewMenu;

    ViewerToolCheckBoxUpdater(ViewMenu viewMenu, JCheckBoxMenuItem menuItem) {
        this.checkBoxItem = menuItem;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("toolEnabled")) {
            // Item listeners stay attached here, so this call fires them whenever the selection
            // actually changes.
            checkBoxItem.setSelected((Boolean) evt.getNewValue());
        }
    }

}
