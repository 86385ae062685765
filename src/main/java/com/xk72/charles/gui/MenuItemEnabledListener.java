/*
 * Copies an "enabled" property change onto a checkbox menu item's checked state and ignores other
 * properties; the new value must be a non-null Boolean.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class MenuItemEnabledListener implements PropertyChangeListener {
  private CheckboxMenuItem item;

  MenuItemEnabledListener(CheckboxMenuItem item) {
    this.item = item;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    if (event.getPropertyName().equals("enabled")) {
      item.setState(((Boolean) event.getNewValue()));
    }
  }
}
