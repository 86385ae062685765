/*
 * browse and open each try java.awt.Desktop first, fall back to launch when the platform lacks
 * that action, and catch every exception, logging it at WARNING; launch picks the command from the
 * os.name property.
 */
package com.xk72.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens web pages and files with the desktop's default applications. Where java.awt.Desktop
 * cannot do it, the platform's open command is run instead. Failures are logged, not thrown.
 */
public final class Desktop2 {

    private static final Logger LOG = Logger.getLogger(Desktop2.class.getName());

    private Desktop2() {
    }

    public static void browse(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // new URI throws on malformed text, which the catch below logs instead of passing
                // to the caller.
                Desktop.getDesktop().browse(new URI(url));
            } else {
                launch(url);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to open " + url, e);
        }
    }

    public static void open(File file) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
            } else {
                launch(file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to open " + file, e);
        }
    }

    private static void launch(String target) throws IOException {
        // A missing os.name reads as empty and falls through to xdg-open, as does any name not
        // starting with windows or mac.
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] command;
        if (os.startsWith("windows")) {
            command = new String[] {"rundll32", "url.dll,FileProtocolHandler", target};
        } else if (os.startsWith("mac")) {
            command = new String[] {"open", target};
        } else {
            command = new String[] {"xdg-open", target};
        }
        // exec returns once the process starts; its exit status and output are not read, so a
        // failing command is not logged.
        Runtime.getRuntime().exec(command);
    }
}
