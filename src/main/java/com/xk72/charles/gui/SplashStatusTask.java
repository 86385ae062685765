/*
 * Shows the splash window's shareware status and sets its delay to 10.
 */
package com.xk72.charles.gui;

final class SplashStatusTask implements Runnable {
  private SplashWindow splash;
  private Main main;

  SplashStatusTask(Main main, SplashWindow splash) {
    this.splash = splash;
  }

  public final void run() {
    splash.showSharewareStatus();
    splash.setDelay(10);
  }
}
