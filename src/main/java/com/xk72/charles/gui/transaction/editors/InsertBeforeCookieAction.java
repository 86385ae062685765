/*
 * Adds a placeholder request cookie at the clicked row's index. The clicked row and every row
 * after it move down one; for example, clicking row 0 makes the new cookie first.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InsertBeforeCookieAction extends AbstractAction {

  final CookieEditor.EditableCookieTableModel tableModel;

  final int row;

  final CookieTablePopupListener owner;

  InsertBeforeCookieAction(CookieTablePopupListener owner, String name, CookieEditor.EditableCookieTableModel tableModel, int row) {
    super(name);
    this.owner = owner;
    this.tableModel = tableModel;
    this.row = row;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    tableModel.addNewCookie(row);
  }

}
