/*
 * Opens the recording settings: each call to createDialog builds a new SettingsDialog owned by the
 * main frame and filled with freshly created RecordingSettingsPanel panels; the triggering event
 * is not used.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;

class ShowRecordingSettingsAction extends CharlesShowDialogAction {
  final CharlesFrame frame;

  ShowRecordingSettingsAction(CharlesFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public Window createDialog(ActionEvent e) {
    return new SettingsDialog(frame, "Recording Settings", new RecordingSettingsPanel().getPanels());
  }
}
