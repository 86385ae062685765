/*
 * Maps the cookie's max-age attribute to and from a text cell, reading through
 * CookieTreeTableModel.nullToEmpty and writing through emptyToNull.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * Edits the cookie's max-age attribute.
 */
final class MaxAgeProperty extends CookieProperty {

  MaxAgeProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
  }

  @Override
  public final Object getValue() {
    return CookieTreeTableModel.nullToEmpty(cookie.getMaxAge());
  }

  @Override
  public final void setValue(Object value) {
    // The value is cast to String, so the cell editor must supply text; any other type throws
    // ClassCastException.
    cookie.setMaxAge(CookieTreeTableModel.emptyToNull((String) value));
  }

}
