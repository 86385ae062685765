/*
 * Closes the context's splash window and clears the context's reference to it.
 */
package com.xk72.charles.gui;

final class FrameCreator implements Runnable {
  private CharlesGUIContext owner;

  FrameCreator(CharlesGUIContext owner) {
    this.owner = owner;
  }

  public final void run() {
    owner.splashWindow.close();
    owner.splashWindow = null;
  }
}
