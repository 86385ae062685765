/*
 * Shows or hides the main frame's memory indicator label from a Boolean property change. A null
 * new value would fail on unboxing.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class MemoryIndicatorListener implements PropertyChangeListener {
  private CharlesFrame frame;

  MemoryIndicatorListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void propertyChange(PropertyChangeEvent evt) {
    final boolean showIndicator = (Boolean) evt.getNewValue();
    frame.memoryIndicatorLabel.setVisible(showIndicator);
  }
}
