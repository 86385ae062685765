/*
 * Handles throttling changes by ticking the tray checkbox, storing the new flag in the shared
 * FrameStateHelper and giving the tray icon a rebuilt image.
 */
package com.xk72.charles.gui;

import java.awt.CheckboxMenuItem;
import java.awt.TrayIcon;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class TrayThrottlingListener implements PropertyChangeListener {
  private TrayIcon icon;
  private FrameStateHelper state;
  private CheckboxMenuItem checkItem;

  TrayThrottlingListener(CheckboxMenuItem checkItem, FrameStateHelper state, TrayIcon icon) {
    this.checkItem = checkItem;
    this.state = state;
    this.icon = icon;
  }

  public final void propertyChange(PropertyChangeEvent e) {
    final boolean b = (Boolean) e.getNewValue();
    this.checkItem.setState(b);
    // The flag must be set before buildImage runs, because buildImage reads it to pick the
    // throttling variant of the icon.
    this.state.throttlingOn = b;
    this.icon.setImage(this.state.buildImage());
  }
}
