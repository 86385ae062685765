/*
 * Imports the files the operating system asks the application to open, as sessions, through the
 * shared file manager.
 */
package com.xk72.charles.macos.gui;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.lib.ErrorMessages;

import java.awt.KeyboardFocusManager;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.util.logging.Level;

import javax.swing.JOptionPane;

final class OpenFilesDelegate implements OpenFilesHandler {

    private opUU callbacks;

    OpenFilesDelegate(opUU callbacks) {
    }

    @Override
    public final void openFiles(OpenFilesEvent e) {
        try {
            CharlesContext.getInstance().getFileManager().importSessions(e.getFiles());
        }
        catch (Exception ex) {
            // Catching every Exception keeps the failure from leaving openFiles; it is logged as a
            // warning, then described in an error dialog parented to the window that currently has
            // focus.
            opUU.logger.log(Level.WARNING, ex.toString(), ex);
            ExtendedJOptionPane.showMessageDialog(
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                "Charles could not open this file due to the following error: " + ErrorMessages.describe(ex),
                "Open Failed",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
}
