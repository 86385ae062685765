/*
 * Tries once, during class initialisation, to load the native library and records whether that
 * worked; also tests the os.name property for Windows or Linux.
 */
package com.xk72.charles.nativesupport;

public final class NativeLibrary {

  private static boolean libraryLoaded;

  static {
    // libcharles
    boolean libraryLoaded;
    try {
      System.loadLibrary("charles");
      libraryLoaded = true;
    } catch (Throwable t) {
      libraryLoaded = false;
    }
    NativeLibrary.libraryLoaded = libraryLoaded;
  }

  public static boolean isLoaded() {
    return libraryLoaded;
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }

  public static boolean isLinux() {
    return System.getProperty("os.name").startsWith("Linux");
  }
}
