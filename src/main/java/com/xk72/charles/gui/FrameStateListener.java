package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Routes the frame's active-state property changes to the helper.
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
      FrameStateHelper.onFrameActivated(frame);
    } else {
      FrameStateHelper.onFrameDeactivated(frame);
    }
  }
}
