/*
 * Shows a popup menu for the tab under the mouse when a popup trigger occurs on a tabbed pane.
 * Both press and release are checked because platforms differ on which of them reports the
 * trigger. The menu is built for the ContentFrame shown in the tab whose bounds contain the click
 * point.
 */
package com.xk72.charles.gui.lib;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;
import javax.swing.plaf.TabbedPaneUI;

final class TabPopupListener extends MouseAdapter {
  private TabbedDesktopPane pane;

  TabPopupListener(TabbedDesktopPane pane) {
    this.pane = pane;
  }

  @Override
  public final void mousePressed(MouseEvent event) {
    handlePopup(event);
  }

  @Override
  public final void mouseReleased(MouseEvent event) {
    handlePopup(event);
  }

  private void handlePopup(MouseEvent event) {
    if(!event.isPopupTrigger()) {
      return;
    }
    JTabbedPane tabbedPane = (JTabbedPane)event.getSource();
    int tabs = tabbedPane.getTabCount();
    for(int tabIndex = 0; tabIndex < tabs; tabIndex++) {
      TabbedPaneUI ui = tabbedPane.getUI();
      Rectangle rectangle = ui.getTabBounds(tabbedPane, tabIndex);
      // Bounds are half-open, so a point on a tab's right or bottom edge falls outside it; the
      // first matching tab wins, and a click outside every tab shows nothing.
      if(event.getX() < rectangle.x || event.getX() >= (rectangle.x + rectangle.width)
          || event.getY() < rectangle.y || event.getY() >= rectangle.y + rectangle.height) {
        continue;
      }
      showPopupMenu(event, tabbedPane, tabIndex);
      break;
    }
  }

  private void showPopupMenu(MouseEvent event, JTabbedPane tabbedPane, int index) {
    TabbedDesktopPane$TabPopupMenu tabPopupMenu = new TabbedDesktopPane$TabPopupMenu(pane, (ContentFrame)tabbedPane.getComponentAt(index));
    tabPopupMenu.show(tabbedPane, event.getX(), event.getY());
  }

  /**
   * The byte argument is ignored, and this constructor delegates to the one-argument form.
   */
  TabPopupListener(TabbedDesktopPane pane, byte marker) {
    this(pane);
  }
}
