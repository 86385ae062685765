/*
 * At exit, tries to close each internal frame on the desktop. It then saves the main window's
 * bounds or maximised state and the file chooser's current directory, removes the tray icon and
 * shuts down the Win32 hotkeys before returning true.
 */
package com.xk72.charles.gui;

import com.proxy.charles.ExitListener;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.win32.gui.Win32HotkeyUtils;

import java.awt.Frame;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.JFileChooser;

final class FrameCloseHandler implements ExitListener {
  private CharlesFrame frame;

  FrameCloseHandler(CharlesFrame frame) {
    this.frame = frame;
  }

  @Override
  public final boolean apply(final boolean force) {
    List e = frame.desktop.getFrames();
    for (int i = 0; i < e.size(); i++) {
      ContentFrame f = (ContentFrame) e.get(i);
      try {
        f.setClosed(true);
        // A closed frame leaves the desktop's list, so the next one moves to this index.
        i--;
      }
      catch (PropertyVetoException pve) {
        // A veto without force returns false before any settings are saved. With force, the
        // vetoing frame stays in the list and the index moves past it.
        if (!force) return false;
      }
    }

    final StartupConfiguration startupCfg = frame.ctx.getConfiguration().getStartupConfiguration();
    try  {
      if (!startupCfg.isFullscreen()) {
        // Bounds are stored only for a normal window. A maximised window only sets the flag, so
        // earlier stored bounds are not overwritten, and other states such as iconified change
        // nothing.
        if (frame.getExtendedState() == Frame.NORMAL) {
          startupCfg.setMainWindow(new Rectangle(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()));
          startupCfg.setMaximised(false);
        }
        else {
          if (frame.getExtendedState() == Frame.MAXIMIZED_BOTH) {
            startupCfg.setMaximised(true);
          }
        }
      }
    }
    catch (NoSuchMethodError e1) {
      // If the extended state cannot be queried, falls back to storing the current bounds as a
      // normal window.
      startupCfg.setMainWindow(new Rectangle(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()));
      startupCfg.setMaximised(false);
    }

    JFileChooser currentFc = FileChooserFactory.getCurrentFileChooser();
    if (currentFc != null)
      startupCfg.setCurrentDirectory(currentFc.getCurrentDirectory().getPath());

    FrameStateHelper.uninstall(frame);

    Win32HotkeyUtils.shutdown();

    return true;
  }
}
