/*
 * Mirrors a Boolean SSL proxying property on a toolbar button's selection and tooltip.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;

final class SslProxyingToggleListener implements PropertyChangeListener {
  private AbstractButton button;
  private ToolbarHost toolbarHost;

  SslProxyingToggleListener(ToolbarHost toolbarHost, AbstractButton button) {
    this.button = button;
  }

  public final void propertyChange(PropertyChangeEvent evt) {
    final boolean b = (Boolean) evt.getNewValue();
    button.setSelected(b);
    // The tooltip names the next action: "Stop SSL Proxying" while selected and "Start SSL
    // Proxying" while not.
    button.setToolTipText((b ? "Stop" : "Start") + " SSL Proxying");
  }
}
