/*
 * Opens the proxy settings: each call to createDialog builds a new SettingsDialog owned by the
 * main frame and filled with freshly created ProxySettingsPanel panels; the triggering event is
 * not used.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.ProxySettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

class ShowProxySettingsAction extends CharlesShowDialogAction {
  final CharlesFrame frame;

  ShowProxySettingsAction(CharlesFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public Window createDialog(ActionEvent e) {
    return new SettingsDialog(frame, "Proxy Settings", new ProxySettingsPanel().getPanels());
  }
}
