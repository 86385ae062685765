/*
 * Sets a tray checkbox from each "proxyEnabled" property change and ignores other properties. The
 * new value must be a Boolean for the cast.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class MacProxyStateListener implements PropertyChangeListener {
  private CheckboxMenuItem item;

  MacProxyStateListener(CheckboxMenuItem item) {
    this.item = item;
  }

  public final void propertyChange(PropertyChangeEvent e) {
    if (e.getPropertyName().equals("proxyEnabled"))
      item.setState((Boolean) e.getNewValue());
  }
}
