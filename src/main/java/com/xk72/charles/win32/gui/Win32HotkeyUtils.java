package com.xk72.charles.win32.gui;

import com.xk72.charles.win32.Win32Manager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Global hotkeys, which are held by the charles_win32 native library.
 */
public final class Win32HotkeyUtils {
   private static final Logger LOG = Logger.getLogger("com.xk72.charles.win32.gui.Win32HotkeyUtils");

   private static native void unregisterHotkeys();

   /**
    * Releases every global hotkey. Without the native library no hotkey can have been registered,
    * so there is nothing to release.
    */
   public static void shutdown() {
      if (Win32Manager.isCharlesWin32Loaded()) {
         try {
            // A library loaded without this function throws UnsatisfiedLinkError here; it is
            // logged so that shutdown carries on.
            unregisterHotkeys();
         } catch (UnsatisfiedLinkError e) {
            LOG.log(Level.WARNING, e.toString(), e);
         }
      }
   }
}
