/*
 * Wraps another action listener so that one action either hides the frame or passes the event to
 * the wrapped listener.
 */
package com.xk72.charles.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WindowHidingActionListener implements ActionListener {

    private CharlesFrame frame;
    private ActionListener listener;

    WindowHidingActionListener(CharlesFrame frame, ActionListener listener) {
        this.frame = frame;
        this.listener = listener;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Hides the frame only when it is showing and in the NORMAL state. When MacOSManager is
        // available, the app window support must also not report itself hidden. In every other
        // case the wrapped listener gets the event.
        if (frame.isShowing() && frame.getState() == Frame.NORMAL && (!com.xk72.charles.macos.MacOSManager.isAvailable() || !((com.xk72.charles.macos.gui.AppWindowSupport) com.xk72.charles.macos.MacOSManager.getInstance()).isHidden()))
            frame.setVisible(false);
        else listener.actionPerformed(event);
    }

}
