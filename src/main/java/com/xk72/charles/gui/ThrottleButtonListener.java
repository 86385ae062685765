/*
 * Keeps a toolbar toggle button in step with a boolean property. The new value must be a non-null
 * Boolean; it sets the button's selection and switches its tooltip between Start Throttling and
 * Stop Throttling.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class ThrottleButtonListener implements PropertyChangeListener {
  private AbstractButton button;
  private ToolbarHost owner;

  ThrottleButtonListener(ToolbarHost toolbar, AbstractButton button) {
    this.button = button;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    boolean enabled = (Boolean) evt.getNewValue();
    button.setSelected(enabled);
    button.setToolTipText((enabled ? "Stop" : "Start") + " Throttling");
  }
}
