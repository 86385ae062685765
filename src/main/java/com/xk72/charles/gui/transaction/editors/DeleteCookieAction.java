/*
 * Removes one request-cookie row. The row index is fixed when the popup menu builds the action,
 * and actionPerformed passes it to the model's deleteCookie.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteCookieAction extends AbstractAction {

  final CookieEditor.EditableCookieTableModel tableModel;

  /**
   * The row index under the pointer when the menu was built; it is not looked up again when the
   * action runs.
   */
  final int row;

  final CookieTablePopupListener owner;

  DeleteCookieAction(CookieTablePopupListener owner, String name, CookieEditor.EditableCookieTableModel tableModel, int row) {
    super(name);
    this.owner = owner;
    this.tableModel = tableModel;
    this.row = row;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    tableModel.deleteCookie(row);
  }

}
