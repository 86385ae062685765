/*
 * Maps the cookie's HttpOnly flag to and from a cell, reading isHttpOnly directly and writing the
 * cell value back as a Boolean.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * Edits the HttpOnly flag of a Set-Cookie.
 */
final class HttpOnlyProperty extends CookieProperty {

  HttpOnlyProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
  }

  @Override
  public final Object getValue() {
    return cookie.isHttpOnly();
  }

  @Override
  public final void setValue(Object value) {
    // The cast needs the editor to supply a Boolean; any other type throws ClassCastException.
    cookie.setHttpOnly((Boolean) value);
  }

}
