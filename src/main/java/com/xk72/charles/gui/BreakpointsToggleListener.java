/*
 * Toggles the breakpoints tool from an AWT checkbox menu item and then re-syncs the checkbox with
 * the tool's real state.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.breakpoints.IBreakpointsTool;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class BreakpointsToggleListener implements ItemListener {

  private CheckboxMenuItem menuItem;
  private IBreakpointsTool breakpointsTool;

  BreakpointsToggleListener(IBreakpointsTool breakpointsTool, CheckboxMenuItem menuItem) {
    this.breakpointsTool = breakpointsTool;
    this.menuItem = menuItem;
  }

  @Override
  public final void itemStateChanged(ItemEvent e) {
    // The new state comes from the tool itself, not from the event, so each change event flips the
    // tool once.
    breakpointsTool.activate(!breakpointsTool.isActive());
    // Reading isActive again keeps the checkbox true to the tool even if activate did not change
    // it.
    menuItem.setState(breakpointsTool.isActive());
  }
}
