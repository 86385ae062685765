package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * Edits the cookie's path attribute.
 */
final class PathProperty extends CookieProperty {

  private CookieTreeTableModel treeModel3;

  PathProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
    this.treeModel3 = treeModel;
  }

  @Override
  public final Object getValue() {
    // The path passes through the model's nullToEmpty for display and through emptyToNull before it
    // is stored.
    return CookieTreeTableModel.nullToEmpty(cookie.getPath());
  }

  @Override
  public final void setValue(Object value) {
    cookie.setPath(CookieTreeTableModel.emptyToNull((String) value));
  }

}
