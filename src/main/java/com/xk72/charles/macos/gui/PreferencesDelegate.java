/*
 * Handles the platform Preferences request by firing the frame's preferences action with a
 * synthetic ActionEvent sourced from the frame, with id 0 and a null command.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.event.ActionEvent;

final class PreferencesDelegate implements PreferencesHandler {

    private opUU callbacks;
    private CharlesFrame frame;

    PreferencesDelegate(opUU callbacks, CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void handlePreferences(PreferencesEvent e) {
        frame.preferencesAction.actionPerformed(new ActionEvent(frame, 0, null));
    }
}
