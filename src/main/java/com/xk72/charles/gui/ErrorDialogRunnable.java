/*
 * Shows an error alert built from a message and an optional cause. The owner's splash window is
 * hidden while the alert is up and shown again after showAlert returns.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

final class ErrorDialogRunnable implements Runnable {
  private String message;
  private Throwable cause;
  private String title;
  private CharlesGUIContext owner;

  ErrorDialogRunnable(CharlesGUIContext ctx, String msg, Throwable cause, String title) {
    this.owner = ctx;
    this.message = msg;
    this.cause = cause;
    this.title = title;
  }

  // Runnable implementation -------------------------------------------------

  final public void run() {
    // The splash is hidden first so it is not visible while the alert is shown.
    if (owner.splashWindow != null)
      owner.splashWindow.setVisible(false);

    // Example: a null message with cause text "timeout" gives "\n\ntimeout", which the trim below
    // reduces to "timeout". A cause with a null message adds nothing.
    String msg = (message != null ? message : "") + (cause != null && cause.getMessage() != null ? "\n\n" + cause.getMessage() : "");
    msg = msg.trim();
    ExtendedJOptionPane.showAlert(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
      msg,
      title, JOptionPane.ERROR_MESSAGE);

    if (owner.splashWindow != null)
      owner.splashWindow.setVisible(true);
  }
}
