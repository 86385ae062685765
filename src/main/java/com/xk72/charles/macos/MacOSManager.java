/*
 * Picks and caches the single MacOSIntegration used by the process. getInstance loads
 * implementations by class name, trying the GUI subclass first and falling back to the base class,
 * and isAvailable reports whether that instance is active. If both loads fail, instance stays null
 * and the next call tries again.
 */
package com.xk72.charles.macos;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MacOSManager {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.macos.MacOSManager");

    private static MacOSIntegration instance;

    public static boolean isAvailable() {
        try {
            Class.forName("com.xk72.charles.macos.MacOSIntegrationBase");
            // Any failure here, whether the base class is absent or getInstance throws its
            // RuntimeException, is caught below and reported as unavailable.
            return MacOSManager.getInstance().isActive();
        }
        catch (Throwable t) {
            return false;
        }
    }

    public static synchronized MacOSIntegration getInstance() {
        if (instance == null) {
            try {
                instance = (MacOSIntegration)Class.forName("com.xk72.charles.macos.gui.opUU").getDeclaredConstructor().newInstance();
            }
            catch (Throwable t) {
                logger.log(Level.FINE, "Failed to load macOS GUI support", t);
            }

            if (instance == null) {
                try {
                    instance = (MacOSIntegration)Class.forName("com.xk72.charles.macos.MacOSIntegrationBase").getDeclaredConstructor().newInstance();
                }
                catch (Throwable t) {
                    throw new RuntimeException(t.getMessage());
                }
            }
        }
        return instance;
    }
}
