package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Installs or removes the frame's tray icon when the showTrayIcon setting changes.
 */
final class FrameStateListener implements PropertyChangeListener {

  private CharlesFrame frame;

  FrameStateListener(CharlesFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    // Assumes the new value is a non-null Boolean; any other value makes the cast or the unboxing
    // throw.
    boolean isActive = ((Boolean)evt.getNewValue()).booleanValue();
    if (isActive) {
      FrameStateHelper.install(frame);
    } else {
      FrameStateHelper.uninstall(frame);
    }
  }
}
