/*
 * Shows an option dialog for CharlesGUIContext.options and hands the chosen index back through a
 * shared one-slot array.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

final class OptionDialogRunnable implements Runnable {

  private String notification;
  private CharlesGUIContext guiContext;
  /**
   * Owned by the caller, which reads slot 0 after this runnable has run.
   */
  private int[] result;
  private String message;
  private String title;
  private int optionType;
  private String[] options;
  private String initialValue;

  OptionDialogRunnable(CharlesGUIContext ctx, String notification, int[] result, String message, String title, int optionType, String[] options, String initialValue) {
    guiContext = ctx;
    this.notification = notification;
    this.result = result;
    this.message = message;
    this.title = title;
    this.optionType = optionType;
    this.options = options;
    this.initialValue = initialValue;
  }

  @Override
  public final void run() {
    // The splash is hidden while the dialog is up and restored afterwards.
    if (guiContext.splashWindow!=null) guiContext.splashWindow.setVisible(false);
    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    // no visible window to show the dialog over, so notify the user as well
    if (window==null || !window.isVisible()) {
      // A notification is only raised when the caller supplied text; without it the dialog alone
      // is shown.
      if (notification!=null) {
        FrameStateHelper.showNotification("Charles Proxy", notification);
      }
    }
    // The dialog is shown in every case, even with a null or hidden parent window; its return
    // value becomes the caller's result.
    result[0] = ExtendedJOptionPane.showOptionDialog(window, message, title, optionType, 3, null, options, initialValue);
    if (guiContext.splashWindow!=null) guiContext.splashWindow.setVisible(true);
  }
}
