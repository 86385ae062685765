/*
 * Adds a placeholder request cookie just below the clicked row. For example, clicking row 2 makes
 * actionPerformed call addNewCookie(3).
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InsertAfterCookieAction extends AbstractAction {

  final CookieEditor.EditableCookieTableModel tableModel;

  final int row;

  final CookieTablePopupListener owner;

  InsertAfterCookieAction(CookieTablePopupListener owner, String name, CookieEditor.EditableCookieTableModel tableModel, int row) {
    super(name);
    this.owner = owner;
    this.tableModel = tableModel;
    this.row = row;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Inserting at row + 1 puts the new row after the clicked one; on the last row this appends.
    tableModel.addNewCookie(row + 1);
  }

}
