package com.xk72.charles.win32;

import com.xk72.lib.ClassLoaderLauncher;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Win32DDEManager {
   static final Logger LOG = Logger.getLogger("com.xk72.charles.win32.Win32DDEManager");

   public static void execute(String filename) {
      try {
         // The work runs through ClassLoaderLauncher with the filename as its only argument; any failure
         // is logged and never thrown to the caller.
         ClassLoaderLauncher.runMain(Win32DDEManager$Execute.class.getName(), new String[]{filename}, ClassLoaderLauncher.getClassLoader());
      } catch (Throwable e) {
         LOG.log(Level.SEVERE, "Win32DDEManager failed to execute: " + e, e);
      }

   }

   public static void activate(String message) {
      try {
         // The message argument is not passed on; Activate is launched with no arguments.
         ClassLoaderLauncher.runMain(Win32DDEManager$Activate.class.getName(), (String[])null, ClassLoaderLauncher.getClassLoader());
      } catch (Throwable e) {
         LOG.log(Level.SEVERE, "Win32DDEManager failed to activate: " + e, e);
      }

   }
}
