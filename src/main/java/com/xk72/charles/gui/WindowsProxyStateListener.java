/*
 * Sets the Windows proxy tray checkbox from each "enabled" property change and ignores other
 * properties. The new value is cast to Boolean.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class WindowsProxyStateListener implements PropertyChangeListener {
  private CheckboxMenuItem item;

  WindowsProxyStateListener(CheckboxMenuItem item) {
    this.item = item;
  }

  public final void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("enabled"))
      this.item.setState((Boolean) evt.getNewValue());
  }
}
