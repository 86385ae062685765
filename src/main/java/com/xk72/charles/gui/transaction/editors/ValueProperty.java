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
    // The value passes through the model's nullToEmpty for display and through emptyToNull before it
    // is stored.
    return CookieTreeTableModel.nullToEmpty(cookie.getValue());
  }

  @Override
  public final void setValue(Object value) {
    cookie.setValue(CookieTreeTableModel.emptyToNull((String) value));
  }

}
