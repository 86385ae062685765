/*
 * Shows a status message in the first place available: the splash window, then the main frame's
 * status line, and failing both, standard output.
 */
package com.xk72.charles.gui;

final class StatusUpdater implements Runnable {
  private String message;
  private CharlesGUIContext owner;

  StatusUpdater(CharlesGUIContext owner, String message) {
    this.owner = owner;
    this.message = message;
  }

  public final void run() {
    if (owner.splashWindow != null)
      owner.splashWindow.showStatus(message);
    else {
      final CharlesFrame top = CharlesFrame.getInstance();
      if (top != null)
        top.status(message);
      else
        System.out.println(message);
    }
  }
}
