/*
 * Shows the main frame again when the application is brought to the foreground while that frame is
 * not visible; moving to the background is ignored.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.AppForegroundEvent;
import java.awt.desktop.AppForegroundListener;

final class AppForegroundDelegate implements AppForegroundListener {

    private opUU callbacks;
    private CharlesFrame frame;

    AppForegroundDelegate(opUU callbacks, CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void appRaisedToForeground(AppForegroundEvent e) {
        if (!frame.isVisible()) {
            frame.setVisible(true);
        }
    }

    @Override
    public final void appMovedToBackground(AppForegroundEvent e) {
    }
}
