/*
 * Appends a placeholder request cookie. The current row count is used as the insert index, so with
 * 4 rows the new one goes in at index 4.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InsertNewCookieAction extends AbstractAction {

  final CookieEditor.EditableCookieTableModel tableModel;

  final CookieTablePopupListener owner;

  InsertNewCookieAction(CookieTablePopupListener owner, String name, CookieEditor.EditableCookieTableModel tableModel) {
    super(name);
    this.owner = owner;
    this.tableModel = tableModel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    tableModel.addNewCookie(tableModel.getRowCount());
  }

}
