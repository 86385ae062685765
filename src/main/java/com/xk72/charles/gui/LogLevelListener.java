/*
 * Shows the frame's debug logging label only while the frame's own test counts the new level as
 * debug; the event's new value must be a Level.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

final class LogLevelListener implements PropertyChangeListener {
  private CharlesFrame frame;

  LogLevelListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    Level logLevel = (Level) event.getNewValue();
    frame.debugLoggingLabel.setVisible(frame.isDebugLevel(logLevel));
  }
}
