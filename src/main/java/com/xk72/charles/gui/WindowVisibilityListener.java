/*
 * Keeps a menu item's label in step with a window's visibility.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class WindowVisibilityListener extends ComponentAdapter {

  private MenuItem menuItem;

  WindowVisibilityListener(MenuItem menuItem) {
    super();
    this.menuItem = menuItem;
  }

  @Override
  public final void componentHidden(ComponentEvent e) {
    // The label offers the opposite action: a hidden window can be shown.
    menuItem.setLabel("Show Charles");
  }

  @Override
  public final void componentShown(ComponentEvent e) {
    menuItem.setLabel("Hide Charles");
  }
}
