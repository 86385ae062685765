/*
 * Exposes a cookie's secure flag as an editable property: getValue returns it boxed as a Boolean,
 * and setValue casts its argument to Boolean and stores it.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

final class BooleanProperty extends CookieProperty {

  private CookieTreeTableModel treeModel2;

  BooleanProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
  }

  @Override
  public final Object getValue() {
    return cookie.isSecure();
  }

  @Override
  public final void setValue(Object value) {
    cookie.setSecure((Boolean) value);
  }

}
