package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;

import javax.swing.JPopupMenu;

/**
 * The toolbar's Settings pop-up: the settings dialogs of the Proxy menu and the preferences.
 */
public class SettingsMenu extends JPopupMenu {

    public SettingsMenu(CharlesFrame frame) {
        add(frame.proxySettingsAction);
        add(frame.recordingSettingsAction);
        add(frame.sslSettingsAction);
        // The throttle item is built here with a null ProxyMenu, unlike the shared actions taken
        // from the frame.
        add(new ShowThrottleSettingsAction(null, "Throttle Settings\u2026", frame));
        add(frame.accessControlSettingsAction);
        add(frame.externalProxySettingsAction);
        // The separator keeps preferences apart from the proxy settings dialogs.
        addSeparator();
        add(frame.preferencesAction);
    }
}
