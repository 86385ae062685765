/*
 * Adds a response cookie before the clicked one. insertCookieBefore returns the new node, and the
 * action expands the path from the root to that node so its property rows appear without another
 * click.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class InsertBeforeSetCookieAction extends AbstractAction {

  final CookieTreeTableModel treeModel;

  final Cookie cookie;

  final TreeTablePopupListener owner;

  InsertBeforeSetCookieAction(TreeTablePopupListener owner, String name, CookieTreeTableModel treeModel, Cookie cookie) {
    super(name);
    this.owner = owner;
    this.treeModel = treeModel;
    this.cookie = cookie;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object node = this.treeModel.insertCookieBefore(this.cookie);
    this.owner.table.getTree().expandPath(new TreePath(new Object[]{this.treeModel.getRoot(), node}));
  }

}
