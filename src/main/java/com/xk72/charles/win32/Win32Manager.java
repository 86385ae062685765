/*
 * Loads the native libraries once, in a static initializer that runs on first use of the class,
 * and records whether each succeeded. Both flags stay false on non-Windows systems and in headless
 * environments. Each load is tried on its own, so one failing does not stop the other. A failure
 * is logged as a warning.
 */
package com.xk72.charles.win32;

import com.xk72.charles.nativesupport.NativeLibrary;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Win32Manager {
   private static final Logger LOG;
   /**
    * Written only by the static initializer; the getters just report the result.
    */
   private static boolean jawtLoaded;
   private static boolean charlesWin32Loaded;

   public static boolean isCharlesWin32Loaded() {
      return charlesWin32Loaded;
   }

   public static boolean isJawtLoaded() {
      return jawtLoaded;
   }

   static {
      LOG = Logger.getLogger("com.xk72.charles.win32.Win32Manager");
      if (!NativeLibrary.isWindows()) {
         jawtLoaded = false;
         charlesWin32Loaded = false;
      } else if (GraphicsEnvironment.isHeadless()) {
         jawtLoaded = false;
         charlesWin32Loaded = false;
      } else {
         try {
            System.loadLibrary("jawt");
            jawtLoaded = true;
         } catch (Throwable e) {
            LOG.log(Level.WARNING, e.toString(), e);
            jawtLoaded = false;
         }

         try {
            System.loadLibrary("charles_win32");
            charlesWin32Loaded = true;
         } catch (Throwable e) {
            LOG.log(Level.WARNING, e.toString(), e);
            charlesWin32Loaded = false;
         }

      }
   }
}
