/*
 * Re-lays out the main frame whenever an observed property changes.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrameRefreshListener implements PropertyChangeListener {

  private CharlesFrame frame;

  FrameRefreshListener(CharlesFrame frame) {
    this.frame = frame;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent event) {
    // The event's contents are ignored; any change triggers a full updateLayout.
    frame.updateLayout();
  }
}
