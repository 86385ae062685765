/*
 * Removes one response cookie. The popup captures the Cookie object when it builds the action, and
 * actionPerformed asks the tree model to remove that object.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DeleteSetCookieAction extends AbstractAction {

  final CookieTreeTableModel treeModel;

  final Cookie cookie;

  final TreeTablePopupListener owner;

  DeleteSetCookieAction(TreeTablePopupListener owner, String name, CookieTreeTableModel treeModel, Cookie cookie) {
    super(name);
    this.owner = owner;
    this.treeModel = treeModel;
    this.cookie = cookie;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Works on the Cookie object, not a row index, so it does not matter which tree row the cookie
    // appears on.
    this.treeModel.removeCookie(this.cookie);
  }

}
