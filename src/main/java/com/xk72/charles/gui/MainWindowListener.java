/*
 * Exits the application when the main window is closing. On iconify, it hides the window when
 * minimise-to-tray applies.
 */
package com.xk72.charles.gui;

import com.xk72.charles.win32.Win32Manager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class MainWindowListener extends WindowAdapter {
  private CharlesFrame frame;

  MainWindowListener(CharlesFrame frame) {
    this.frame = frame;
  }

  public final void windowClosing(WindowEvent e) {
    frame.ctx.exit(0, false);
  }

  public final void windowIconified(WindowEvent e) {
    final boolean minimiseToTray = frame.ctx.getConfiguration().getUserInterfaceConfiguration().isMinimiseToTray();
    // All three must hold: the setting is on, a tray icon is installed to restore from, and the
    // Win32Manager check is true. Otherwise the window just stays iconified.
    if (minimiseToTray && FrameStateHelper.isInstalled() && Win32Manager.isCharlesWin32Loaded())
      frame.setVisible(false);
  }
}
