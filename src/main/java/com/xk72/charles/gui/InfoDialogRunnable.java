/*
 * Shows an information dialog on behalf of the GUI context, over whichever window has focus.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

final class InfoDialogRunnable implements Runnable {

  private CharlesGUIContext guiContext;
  private String message;
  private String title;

  InfoDialogRunnable(CharlesGUIContext ctx, String message, String title) {
    this.guiContext = ctx;
    this.message = message;
    this.title = title;
  }

  @Override
  public final void run() {
    // The splash is hidden only for the dialog's lifetime and shown again afterwards.
    if (guiContext.splashWindow!=null) guiContext.splashWindow.setVisible(false);
    // May be null when no window of this application is active.
    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    ExtendedJOptionPane.showMessageDialog(window, message, title, 1);
    // Shown again only if a splash window was there before, so a closed splash stays closed.
    if (guiContext.splashWindow!=null) guiContext.splashWindow.setVisible(true);
  }
}
