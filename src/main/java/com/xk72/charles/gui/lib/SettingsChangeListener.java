/*
 * On each change from the settings panel, reads the panel's current value, switches it on if it is
 * an EnableableItem, and passes it to the panel's edit callback.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.EnableableItem;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SettingsChangeListener implements ChangeListener
{
  private AbstractSettingsFormPanel panel;
  
  SettingsChangeListener(AbstractSettingsFormPanel panel)
  {
    this.panel = panel;
  }
  
  public final void stateChanged(ChangeEvent e)
  {
    Object value = panel.getValue();
    if (value instanceof EnableableItem)
      ((EnableableItem)value).setEnabled(true);

    panel.editCallback.accept(value);
  }
}
