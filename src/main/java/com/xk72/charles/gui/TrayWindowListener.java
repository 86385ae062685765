/*
 * Relabels a menu item when the window is iconified or restored: iconifying sets the label to the
 * show text, and restoring sets it to the hide text.
 */
package com.xk72.charles.gui;

import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class TrayWindowListener extends WindowAdapter {
  private MenuItem menuItem;

  TrayWindowListener(MenuItem menuItem) {
    this.menuItem = menuItem;
  }

  @Override
  public final void windowDeiconified(WindowEvent evt) {
    menuItem.setLabel("Hide Charles");
  }

  @Override
  public final void windowIconified(WindowEvent evt) {
    menuItem.setLabel("Show Charles");
  }
}
