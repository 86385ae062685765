/*
 * Closes the splash window when a mouse button is released over it, so a click anywhere on the
 * splash dismisses it.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class SplashMouseListener extends MouseAdapter {
  private SplashWindow splash;

  SplashMouseListener(SplashWindow w) {
    this.splash = w;
  }

  // MouseListener implementation --------------------------------------------

  public final void mouseReleased(MouseEvent e) {
    splash.close();
  }
}
