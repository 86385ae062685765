/*
 * Opens the SSL proxying settings: each call to createDialog builds a new SettingsDialog owned by
 * the main frame and filled with panels from a new SettingsPanelRegistry; the triggering event is
 * not used.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanelRegistry;

import java.awt.Window;
import java.awt.event.ActionEvent;

class ShowSSLProxyingSettingsAction extends CharlesShowDialogAction {
  final CharlesFrame frame;

  ShowSSLProxyingSettingsAction(CharlesFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public Window createDialog(ActionEvent e) {
    return new SettingsDialog(frame, "SSL Proxying Settings", new SettingsPanelRegistry().getPanels());
  }
}
