/*
 * Menu action that supplies the Throttle Settings dialog to the base show-dialog action, wrapping
 * a throttle settings panel in a generic settings dialog.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.ThrottleSettingsPanel;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Opens the Throttle Settings dialog.
 */
final class ShowThrottleSettingsAction extends CharlesShowDialogAction {
    private ProxyMenu proxyMenu;
    private CharlesFrame frame;

    ShowThrottleSettingsAction(ProxyMenu proxyMenu, String name, CharlesFrame frame) {
        super(name);
        this.proxyMenu = proxyMenu;
        this.frame = frame;
    }

    @Override
    public Window createDialog(ActionEvent e) {
        // A new ThrottleSettingsPanel is created for every dialog, so no panel is shared between
        // openings.
        return new SettingsDialog(frame, "Throttle Settings", new ThrottleSettingsPanel());
    }
}
