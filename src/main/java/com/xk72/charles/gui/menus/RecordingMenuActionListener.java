/*
 * Toggles recording from a menu item. If the proxy manager already holds a session, it is cleared,
 * which stops recording. Otherwise the session of the main frame's selected session frame becomes
 * the one recorded into.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.ProxyManager;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stops recording when a session is recording; otherwise records into the selected session frame.
 */
final class RecordingMenuActionListener implements ActionListener {
    private ProxyMenu proxyMenu;
    private CharlesFrame frame;

    RecordingMenuActionListener(ProxyMenu proxyMenu, CharlesFrame frame) {
        this.proxyMenu = proxyMenu;
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // The proxy manager is looked up from the shared context on every action rather than kept
        // in a field.
        ProxyManager proxyManager = com.proxy.charles.CharlesContext.getInstance().getProxyManager();
        if (proxyManager.getSession() != null) {
            proxyManager.setSession((Session) null);
        } else {
            ContentFrame selectedFrame = frame.getSelectedFrame();
            // A selected frame that is not a session frame, or no selected frame at all, fails
            // this test, so nothing happens and recording stays off.
            if (selectedFrame instanceof SessionFrame) {
                proxyManager.setSession(((SessionFrame) selectedFrame).getSession());
            }
        }
    }
}
