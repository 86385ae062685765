/*
 * Exposes a cookie's name as an editable property, passing it through nullToEmpty when read and
 * emptyToNull when written.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.lib.cookies.Cookie;

final class CookieNameEditor extends CookieProperty {

    private CookieTreeTableModel owner;

    CookieNameEditor(final CookieTreeTableModel owner, final Cookie cookie, final String name) {
        super(owner, cookie, name);

        this.owner = owner;
    }

    @Override
    public final Object getValue() {
        return CookieTreeTableModel.nullToEmpty(cookie.getName());
    }

    @Override
    public final void setValue(final Object value) {
        // The cast assumes the table hands back a String; any other type throws
        // ClassCastException.
        cookie.setName(CookieTreeTableModel.emptyToNull((String)value));
    }

}
