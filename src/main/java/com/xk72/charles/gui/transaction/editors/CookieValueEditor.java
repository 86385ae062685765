/*
 * Exposes a cookie's value as an editable property, passing it through nullToEmpty when read and
 * emptyToNull when written.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

final class CookieValueEditor extends CookieProperty {

    private CookieTreeTableModel owner;

    CookieValueEditor(final CookieTreeTableModel owner, final Cookie cookie, final String name) {
        super(owner, cookie, name);

        this.owner = owner;
    }

    @Override
    public final Object getValue() {
        return CookieTreeTableModel.nullToEmpty(cookie.getValue());
    }

    @Override
    public final void setValue(final Object value) {
        // The cast assumes the table hands back a String; any other type throws
        // ClassCastException.
        cookie.setValue(CookieTreeTableModel.emptyToNull((String)value));
    }

}
