/*
 * Runs the GUI main class through the class loader from ClassLoaderLauncher, passing the
 * command-line arguments on.
 */
package com.xk72.charles.gui;

import com.xk72.lib.ClassLoaderLauncher;

public class MainWithClassLoader {
  public static void main(String[] args) throws Throwable {
    String mainClassName = "com.xk72.charles.gui.Main";
    ClassLoader cl = ClassLoaderLauncher.getClassLoader();
    ClassLoaderLauncher.runMain(mainClassName, args, cl);
  }
}
