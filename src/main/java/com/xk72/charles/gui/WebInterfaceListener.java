/*
 * Shows the frame's web interface indicator only when the new property value is Boolean.TRUE;
 * false or null hide it.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class WebInterfaceListener implements PropertyChangeListener {
  private CharlesFrame frame;

  WebInterfaceListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void propertyChange(PropertyChangeEvent event) {
    boolean enabled = event.getNewValue() == Boolean.TRUE;
    frame.webInterfaceIndicatorLabel.setVisible(enabled);
  }
}
