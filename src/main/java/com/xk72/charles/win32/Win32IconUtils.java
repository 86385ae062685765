/*
 * Sets a window's icon through a native method, only when both native libraries are reported
 * loaded.
 */
package com.xk72.charles.win32;

import java.awt.Window;

public class Win32IconUtils {
   public static native void setIconX(Window window, String iconName);

   /**
    * Returns false only when a library is missing; a Throwable from the native call is swallowed
    * and still yields true.
    */
   public static boolean applyIcon(Window window) {
      if (Win32Manager.isCharlesWin32Loaded() && Win32Manager.isJawtLoaded()) {
         try {
            setIconX(window, "charles.ico");
            return true;
         } catch (Throwable e) {
            return true;
         }
      } else {
         return false;
      }
   }
}
