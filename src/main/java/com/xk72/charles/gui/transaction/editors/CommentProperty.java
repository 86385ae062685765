/*
 * Maps the cookie's comment attribute to and from a text cell, reading through
 * CookieTreeTableModel.nullToEmpty and writing through emptyToNull.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * Edits the cookie's comment attribute.
 */
final class CommentProperty extends CookieProperty {

  CommentProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
  }

  @Override
  public final Object getValue() {
    return CookieTreeTableModel.nullToEmpty(cookie.getComment());
  }

  @Override
  public final void setValue(Object value) {
    // The value is cast to String, so the cell editor must supply text; any other type throws
    // ClassCastException.
    cookie.setComment(CookieTreeTableModel.emptyToNull((String) value));
  }

}
