/*
 * Keeps a toolbar button in step with the breakpoints tool: when the tool reports it was switched
 * on or off, the button's selected state and tooltip are updated to match.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import javax.swing.AbstractButton;

final class BreakpointsButtonListener implements ToolListener {

  private AbstractButton button;
  private ToolbarHost owner;

  BreakpointsButtonListener(ToolbarHost owner, AbstractButton button) {
    this.button = button;
  }

  @Override
  public final void toolActivated(CharlesTool tool) {
    // The tooltip names the action a click would take next, so an active tool offers to disable.
    button.setSelected(true);
    button.setToolTipText("Disable Breakpoints");
  }

  @Override
  public final void toolDeactivated(CharlesTool tool) {
    // Mirror of toolActivated: the button is deselected and now offers to enable.
    button.setSelected(false);
    button.setToolTipText("Enable Breakpoints");
  }
}
