/*
 * Reads an environment variable through native code, giving null whenever the native library
 * failed to load.
 */
package com.xk72.charles.nativesupport;

public class NativeUtils {

  public native static String getenvX(String key);

  public static String getEnv(String key) {
    if (NativeLibrary.isLoaded()) {
      return getenvX(key);
    } else {
      return null;
    }
  }
}
