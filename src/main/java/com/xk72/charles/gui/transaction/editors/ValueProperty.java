package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * Edits the cookie's value.
 */
final class ValueProperty extends CookieProperty {

  private CookieTreeTableModel treeModel5;

  ValueProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
    this.treeModel5 = treeModel;
  }

  @Override
  public final Object getValue() {
    // The value passes through the model's access$100 for display and through access$400 before it
    // is stored.
    return CookieTreeTableModel.access$100(treeModel5, cookie.getValue());
  }

  @Override
  public final void setValue(Object value) {
    cookie.setValue(CookieTreeTableModel.access$400(treeModel5, (String) value));
  }

}
