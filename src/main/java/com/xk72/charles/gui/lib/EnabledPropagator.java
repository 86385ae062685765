/*
 * Property listener that copies a panel's new enabled value onto each of the panel's direct child
 * components.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class EnabledPropagator implements PropertyChangeListener {
  private EnableAwareJPanel panel;

  EnabledPropagator(EnableAwareJPanel panel) {
    this.panel = panel;
  }

  @Override
  public final void propertyChange(PropertyChangeEvent evt) {
    boolean enabled = (Boolean)evt.getNewValue();
    // Only direct children change, because Swing's setEnabled on a container does not reach the
    // components nested inside it.
    for(Component component : panel.getComponents()) {
      component.setEnabled(enabled);
    }
  }
}
