/*
 * Builds the right-click menu for the Set-Cookie tree table. Clicking empty space offers Insert
 * New. Clicking a row whose value in column -1 is a Cookie offers Insert After, Insert Before and
 * Delete for that cookie. Each action keeps this listener so it can reach the table and expand new
 * nodes.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.lib.cookies.Cookie;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

final class TreeTablePopupListener extends MouseAdapter {

  /**
   * Read by the insert actions to expand the tree path of the node they add.
   */
  final JTreeTable table;

  TreeTablePopupListener(SetCookieEditor owner, JTreeTable table) {
    this.table = table;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void mousePressed(MouseEvent e) {
    // Both press and release are checked because the popup trigger arrives on different events on
    // different platforms.
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  private void showPopupMenu(MouseEvent e) {
    final CookieTreeTableModel treeModel = (CookieTreeTableModel) table.getTreeTableModel();
    // rowAtPoint returns -1 below the last row, which selects the Insert New menu.
    final int row = table.rowAtPoint(e.getPoint());
    final JPopupMenu menu = new JPopupMenu();
    if (row < 0) {
      menu.add(new InsertNewSetCookieAction(this, "Insert New", treeModel));
    } else {
      // Column -1 is asked for the row's cookie; when it gives null, the menu is still shown, but
      // empty.
      final Cookie cookie = (Cookie) table.getValueAt(row, -1);
      if (cookie != null) {
        menu.add(new InsertAfterSetCookieAction(this, "Insert After", treeModel, cookie));
        menu.add(new InsertBeforeSetCookieAction(this, "Insert Before", treeModel, cookie));
        menu.add(new DeleteSetCookieAction(this, "Delete", treeModel, cookie));
      }
    }
    // The menu opens at the click point, relative to the component that received the event.
    menu.show((Component) e.getSource(), e.getX(), e.getY());
  }

}
