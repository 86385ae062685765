package com.xk72.charles.gui;

import javax.swing.SwingUtilities;

/**
 * Closes the splash window and then hands control to the next startup step.
 */
final class SplashCloser implements Runnable {

  private Runnable nextAction;
  private SplashWindow splashWindow;

  SplashCloser(SplashWindow splashWindow, Runnable nextAction) {
    this.splashWindow = splashWindow;
    this.nextAction = nextAction;
  }

  @Override
  public final void run() {
    // The close waits until executeDelay returns, and nextAction is queued only after close.
    splashWindow.executeDelay();
    splashWindow.close();
    // Queued on the event dispatch thread whatever thread ran this.
    SwingUtilities.invokeLater(nextAction);
  }
}
