/*
 * Routes the platform quit request to the frame's quit action.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.ActionEvent;

final class QuitDelegate implements QuitHandler {

    private opUU callbacks;
    private CharlesFrame frame;

    QuitDelegate(opUU callbacks, CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
        frame.quitAction.actionPerformed(new ActionEvent(frame, 0, null));
        // Cancelling the platform quit means the system does not end the process itself; exiting
        // is left to whatever the quit action did above.
        response.cancelQuit();
    }
}
