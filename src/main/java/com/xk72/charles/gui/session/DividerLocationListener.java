/*
 * Property-change listener that saves the session frame's split-pane divider position into the
 * user interface configuration. Horizontal and vertical splits are stored under separate keys, so
 * each orientation keeps its own position.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.config.UserInterfaceConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSplitPane;

/**
 * Stores the split pane's divider location in the configuration, under the key of the pane's
 * current orientation.
 */
final class DividerLocationListener implements PropertyChangeListener {

  private AbstractSessionFrame frame;

  private UserInterfaceConfiguration configuration;

  DividerLocationListener(final AbstractSessionFrame f, final UserInterfaceConfiguration configuration) {
    this.frame = f;
    this.configuration = configuration;
  }

  public final void propertyChange(final PropertyChangeEvent evt) {
    // The location is read from the pane, not from the event, so the stored value is the pane's
    // current one whichever property fired.
    int location = this.frame.splitPane.getDividerLocation();
    if (this.frame.splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
      this.configuration.setIntProperty("SessionFrame.splitPlane.dividerLocation.horizontal", location);
    } else {
      this.configuration.setIntProperty("SessionFrame.splitPlane.dividerLocation.vertical", location);
    }
  }

}
