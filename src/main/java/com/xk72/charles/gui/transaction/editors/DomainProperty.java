package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

/**
 * Edits the cookie's domain attribute.
 */
final class DomainProperty extends CookieProperty {

  private CookieTreeTableModel treeModel4;

  DomainProperty(CookieTreeTableModel treeModel, Cookie cookie, String name) {
    super(treeModel, cookie, name);
    this.treeModel4 = treeModel;
  }

  @Override
  public final Object getValue() {
    // The domain passes through the model's nullToEmpty for display and through emptyToNull before
    // it is stored.
    return CookieTreeTableModel.nullToEmpty(cookie.getDomain());
  }

  @Override
  public final void setValue(Object value) {
    cookie.setDomain(CookieTreeTableModel.emptyToNull((String) value));
  }

}
