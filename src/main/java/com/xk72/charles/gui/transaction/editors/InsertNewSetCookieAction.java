/*
 * Adds a response cookie through the tree model's addCookie. The node it returns is expanded from
 * the root, so the new cookie's rows can be edited straight away.
 */
package com.xk72.charles.gui.transaction.editors;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class InsertNewSetCookieAction extends AbstractAction {

  final CookieTreeTableModel treeModel;

  final TreeTablePopupListener owner;

  InsertNewSetCookieAction(TreeTablePopupListener owner, String name, CookieTreeTableModel treeModel) {
    super(name);
    this.owner = owner;
    this.treeModel = treeModel;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object node = this.treeModel.addCookie();
    this.owner.table.getTree().expandPath(new TreePath(new Object[]{this.treeModel.getRoot(), node}));
  }

}
