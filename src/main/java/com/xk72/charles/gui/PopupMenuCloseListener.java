/*
 * Deselects the button held by the given item listener whenever its popup menu is about to hide,
 * so the toggle pops back up; showing and cancelling do nothing.
 */
package com.xk72.charles.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupMenuCloseListener implements PopupMenuListener {
  private PopupMenuItemListener button;

  PopupMenuCloseListener(PopupMenuItemListener button) {
    this.button = button;
  }

  public final void popupMenuWillBecomeVisible(PopupMenuEvent event) {
  }

  public final void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
    button.button.setSelected(false);
  }

  public final void popupMenuCanceled(PopupMenuEvent event) {
  }
}
