/*
 * Ends the JVM with status 0 once the window this is attached to has been closed.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnCloseListener extends WindowAdapter {
    private SettingsPanel settingsPanel;

    ExitOnCloseListener(SettingsPanel settingsPanel) {
    }

    @Override
    public final void windowClosed(WindowEvent e) {
        System.exit(0);
    }
}
