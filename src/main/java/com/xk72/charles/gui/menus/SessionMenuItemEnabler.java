/*
 * Enables the menu item only while the selected frame is a session frame, and reacts only when the
 * proxy manager has no current session.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.session.SessionFrame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

final class SessionMenuItemEnabler implements PropertyChangeListener {

    private JMenuItem menuItem;
    private ProxyMenu proxyMenu;

    SessionMenuItemEnabler(ProxyMenu proxyMenu, JMenuItem menuitem) {
        this.menuItem = menuitem;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // While the proxy manager has a session, selection changes leave the item's enabled state
        // untouched.
        if (evt.getPropertyName().equals("selectedFrame") && CharlesContext.getInstance().getProxyManager().getSession() == null) {
            JComponent newVal = (JComponent)evt.getNewValue();
            // A null new value, meaning nothing is selected, disables the item, as does any frame
            // that is not a SessionFrame.
            if (newVal != null && newVal instanceof SessionFrame) {
                menuItem.setEnabled(true);

            } else {
                menuItem.setEnabled(false);
            }
        }
    }

}
