package com.xk72.charles.mozilla;

import java.io.File;
import java.io.FileFilter;

/**
 * A FileFilter implementation used to find potential Firefox profile directories
 */
final class ProfileFilter implements FileFilter {
   private ProfileFilter() {
   }

   /**
    * Accepts any existing directory that holds an extensions directory or an extensions.ini file;
    * the Charles extension itself is not checked here.
    */
   public final boolean accept(File file) {
      return MozillaProxySettings.isProfileDirectory(file);
   }

   // Lets other classes in this package create instances despite the private constructor
   ProfileFilter(byte b) {
      this();
   }
}
