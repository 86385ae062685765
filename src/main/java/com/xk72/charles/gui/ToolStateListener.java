/*
 * Mirrors a tool's activation in a checkbox menu item: activation checks the item and deactivation
 * unchecks it, whichever tool is passed in.
 */
package com.xk72.charles.gui;

import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.charles.tools.lib.ToolListener;

import java.awt.CheckboxMenuItem;

final class ToolStateListener implements ToolListener {
  private CheckboxMenuItem menuItem;

  ToolStateListener(CheckboxMenuItem menuItem) {
    this.menuItem = menuItem;
  }

  @Override
  public final void toolActivated(CharlesTool charlesTool) {
    menuItem.setState(true);
  }

  @Override
  public final void toolDeactivated(CharlesTool charlesTool) {
    menuItem.setState(false);
  }
}
