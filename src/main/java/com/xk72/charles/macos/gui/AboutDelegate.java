/*
 * Handles the platform About request by firing the frame's about action with a synthetic
 * ActionEvent sourced from the frame, with id 0 and a null command.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.event.ActionEvent;

final class AboutDelegate implements AboutHandler {

    private opUU callbacks;
    private CharlesFrame frame;

    AboutDelegate(opUU callbacks, CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void handleAbout(AboutEvent e) {
        frame.aboutCharlesAction.actionPerformed(new ActionEvent(frame, 0, null));
    }
}
