package com.xk72.charles.macos.gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads string values from the macOS user defaults through the system "defaults" tool.
 */
final class OSXPreferences {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.macos.gui.OSXPreferences");

    /** The global domain, shared by all applications (NSGlobalDomain). */
    static final String GLOBAL_PREFERENCES = "-g";

    private OSXPreferences() {
    }

    /**
     * Returns the value of key in the given defaults domain, or null when it is not set or cannot
     * be read.
     */
    static String getString(String domain, String key) {
        try {
            // Arguments go to the tool directly, not through a shell.
            Process process = new ProcessBuilder("/usr/bin/defaults", "read", domain, key).start();
            String value;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line of output is read; later lines of a multi-line value are
                // dropped.
                value = in.readLine();
            }
            // A non-zero exit or no output gives null.
            if (process.waitFor() != 0 || value == null) {
                return null;
            }
            return value.trim();
        } catch (IOException e) {
            logger.log(Level.FINE, "Failed to read macOS preference " + key, e);
            return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
