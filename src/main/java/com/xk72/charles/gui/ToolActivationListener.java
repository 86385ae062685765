/*
 * Turns a tool on or off to match a checkbox's new state.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class ToolActivationListener implements ItemListener {

  private CharlesTool tool;
  private ToolOwner owner;

  ToolActivationListener(ToolOwner owner, CharlesTool tool) {
    this.tool = tool;
  }

  @Override
  public final void itemStateChanged(ItemEvent itemEvent) {
    // SELECTED activates; any other state change, in practice DESELECTED, deactivates.
    if (itemEvent.getStateChange()==ItemEvent.SELECTED) {
      tool.activate(true);
    } else {
      tool.activate(false);
    }
  }
}
