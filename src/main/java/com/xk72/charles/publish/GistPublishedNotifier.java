/*
 * Shows, on the Swing event thread, an alert over the active window giving the published Gist's
 * web URL. Unless the uploader's forceNotify flag is set, the alert carries a
 * GistUrlWarningCallback, which reaches the UI configuration through the shared charlesContext to
 * record that the user no longer wants this notice.
 */
package com.xk72.charles.publish;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.Enableable;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.KeyboardFocusManager;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;

final class GistPublishedNotifier implements Runnable {

  private GistUploader uploader;

  /**
   * Package-visible so GistUrlWarningCallback can reach the configuration through it.
   */
  final CharlesContext charlesContext;

  private Gist gist;

  // --------------------------------------------------------------------------

  GistPublishedNotifier(GistUploader uploader, CharlesContext charlesContext, Gist gist) {
    this.uploader = uploader;
    this.charlesContext = charlesContext;
    this.gist = gist;
  }

  // --------------------------------------------------------------------------

  @Override
  public final void run() {
    Enableable callback = uploader.forceNotify ? null : new GistUrlWarningCallback(this);
    ExtendedJOptionPane.showAlert(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
            "Gist published at " + gist.getHtmlUrl(),
            "Gist Published", JOptionPane.INFORMATION_MESSAGE, callback);
  }

}
