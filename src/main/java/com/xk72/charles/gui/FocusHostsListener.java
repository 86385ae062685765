/*
 * When the focus configuration changes, copies its host list into the owner's focus session. The
 * event's new value must be a FocusConfiguration, or the cast throws.
 */
package com.xk72.charles.gui;

import com.xk72.charles.config.FocusConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FocusHostsListener implements PropertyChangeListener {
  private CharlesGUIContext owner;

  FocusHostsListener(CharlesGUIContext ctx) {
    this.owner = ctx;
  }

  public final void propertyChange(PropertyChangeEvent evt) {
    FocusConfiguration config = (FocusConfiguration) evt.getNewValue();
    owner.focusSession.setHosts(config.getHosts());
  }
}
