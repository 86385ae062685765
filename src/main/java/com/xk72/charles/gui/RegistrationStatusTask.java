/*
 * When run, shows the registration status on the splash window of the current GUI context. The
 * splash must exist, since no null check is made.
 */
package com.xk72.charles.gui;

final class RegistrationStatusTask implements Runnable {
  private Main main;

  RegistrationStatusTask(Main m) {}

  // Runnable implementation -------------------------------------------------

  public final void run() {
    final SplashWindow splash = CharlesGUIContext.getGUIInstance().getSplashWindow();
    splash.showRegistrationStatus();
  }
}
