/*
 * Offers a one-item menu on the log text that toggles debug logging in the startup configuration.
 * A null level means off, and enabling sets LogFrame's debugLevel. The item's label depends on the
 * level at the moment the menu opens.
 */
package com.xk72.charles.gui.frames;

import com.xk72.charles.config.StartupConfiguration;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

final class LogPopupListener extends MouseAdapter {
    final StartupConfiguration configuration;
    private LogFrame frame;

    LogPopupListener(LogFrame frame, StartupConfiguration configuration) {
        super();
        this.configuration = configuration;
    }

    /**
     * Both press and release are checked because platforms raise the popup trigger on different
     * ones.
     */
    public final void mousePressed(MouseEvent e) {
        if(e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    public final void mouseReleased(MouseEvent e) {
        if(e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    private void showPopupMenu(MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();

        Level level;
        if ((level = configuration.getLoggingLevel()) == null) {
            menu.add(new AbstractAction("Enable Debug Logging") {
                public void actionPerformed(ActionEvent e) {
                    configuration.setLoggingLevel(LogFrame.debugLevel);
                }
            });
        } else {
            menu.add(new AbstractAction("Disable Debug Logging") {
                public void actionPerformed(ActionEvent e) {
                    configuration.setLoggingLevel(null);
                }
            });
        }
        menu.show((Component) e.getSource(), e.getX(), e.getY());
    }
}
