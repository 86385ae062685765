/*
 * Switches a menu item's label between Hide and Show as the application is hidden or unhidden.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.AppVisibilityCallbacks;

import java.awt.MenuItem;

final class MenuLabelToggleListener implements AppVisibilityCallbacks {

  private MenuItem menuItem;

  MenuLabelToggleListener(MenuItem menuItem) {
    super();
    this.menuItem = menuItem;
  }

  @Override
  public final void appUnhidden() {
    // The label offers the opposite of the current state.
    menuItem.setLabel("Hide Charles");
  }

  @Override
  public final void appHidden() {
    menuItem.setLabel("Show Charles");
  }
}
