/*
 * Platform GUI integration that adopts the system locale and starts an App Nap activity on
 * construction. Later, installHandlers registers the Desktop handlers that tie the About,
 * Preferences, open-file, quit and visibility events to the main frame.
 */
package com.xk72.charles.macos.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.macos.MacOSIntegrationBase;
import com.xk72.charles.macos.MacOSNative;

import java.awt.Desktop;
import java.util.Locale;
import java.util.logging.Logger;

public class opUU extends MacOSIntegrationBase implements AppWindowSupport {

    static final Logger logger = Logger.getLogger("com.xk72.charles.macos.gui.MacOSGUIImpl");

    /**
     * Written by AppVisibilityTracker on hide and unhide events and read by isHidden; it is false
     * until the first hide event.
     */
    boolean hidden;

    public opUU() {
        String loc = OSXPreferences.getString(OSXPreferences.GLOBAL_PREFERENCES, "AppleLocale");
        int i;
        // A value such as "en_GB" becomes Locale("en", "GB"); a missing value or one without an
        // underscore leaves the default locale unchanged.
        if (loc != null && (i = loc.indexOf('_')) != -1) {
            Locale.setDefault(new Locale(loc.substring(0, i), loc.substring(i + 1)));
        }
        MacOSNative.beginAppNapActivity();
    }

    @Override
    public final void installHandlers(CharlesFrame frame) {
        Desktop.getDesktop().addAppEventListener(new AppVisibilityTracker(this));
        Desktop.getDesktop().addAppEventListener(new AppForegroundDelegate(this, frame));
        Desktop.getDesktop().setAboutHandler(new AboutDelegate(this, frame));
        Desktop.getDesktop().setPreferencesHandler(new PreferencesDelegate(this, frame));
        Desktop.getDesktop().setQuitHandler(new QuitDelegate(this, frame));
        Desktop.getDesktop().setOpenFileHandler(new OpenFilesDelegate(this));
    }

    @Override
    public final void requestForeground(final boolean allWindows) {
        Desktop.getDesktop().requestForeground(true);
    }

    @Override
    public final boolean isHidden() {
        return hidden;
    }
}
