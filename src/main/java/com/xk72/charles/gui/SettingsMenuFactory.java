/*
 * Supplies the settings popup for the main frame by building a new SettingsMenu on each request,
 * so no menu instance is reused.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.menus.SettingsMenu;

import javax.swing.JPopupMenu;

final class SettingsMenuFactory implements PopupMenuProvider {
  private CharlesFrame frame;
  private ToolbarHost toolbarHost;

  SettingsMenuFactory(ToolbarHost toolbarHost, CharlesFrame frame) {
    this.frame = frame;
  }

  // PopupMenuProvider implementation ----------------------------------------

  @Override
  public final JPopupMenu getPopupMenu() {
    return new SettingsMenu(frame);
  }
}
