/*
 * Opens a context menu on the cookie table whose actions depend on the row under the mouse. Away
 * from any row it offers only Insert New; on a row it offers Insert After, Insert Before and
 * Delete for that row.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * Right-click menu for the cookie table.
 */
final class CookieTablePopupListener extends MouseAdapter {

  final JTable table;

  CookieTablePopupListener(CookieEditor owner, JTable table) {
    this.table = table;
  }

  @Override
  public final void mousePressed(MouseEvent e) {
    // Both press and release are checked because platforms differ in which of the two reports the
    // popup trigger.
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  @Override
  public final void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger()) {
      showPopupMenu(e);
    }
  }

  private void showPopupMenu(MouseEvent e) {
    // The cast requires the table to use a CookieEditor.EditableCookieTableModel.
    final CookieEditor.EditableCookieTableModel tableModel = (CookieEditor.EditableCookieTableModel) table.getModel();
    final int row = table.rowAtPoint(e.getPoint());
    final JPopupMenu menu = new JPopupMenu();
    // rowAtPoint returns -1 below the last row or on an empty table.
    if (row < 0) {
      menu.add(new InsertNewCookieAction(this, "Insert New", tableModel));
    } else {
      menu.add(new InsertAfterCookieAction(this, "Insert After", tableModel, row));
      menu.add(new InsertBeforeCookieAction(this, "Insert Before", tableModel, row));
      menu.add(new DeleteCookieAction(this, "Delete", tableModel, row));
    }
    // The menu is shown at the click point, in the coordinates of the component that received the
    // event.
    menu.show((Component) e.getSource(), e.getX(), e.getY());
  }

}
