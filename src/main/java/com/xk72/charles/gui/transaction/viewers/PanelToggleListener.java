/*
 * Item listener that enables the given panel while the watched button is selected and disables it
 * when the button is deselected.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.EnableAwareJPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class PanelToggleListener implements ItemListener {
  private ProtobufOptionsPanel owner;
  private EnableAwareJPanel panel;

  PanelToggleListener(ProtobufOptionsPanel owner, EnableAwareJPanel delimitedPanel) {
    this.panel = delimitedPanel;
  }

  @Override
  public final void itemStateChanged(ItemEvent event) {
    panel.setEnabled(event.getStateChange() == ItemEvent.SELECTED);
  }
}
