package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape action: closes the profiles dialog.
 */
class ProfilesDialogClosure2 extends AbstractAction {
  final ProfilesDialog dialog;

  ProfilesDialogClosure2(ProfilesDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    ProfilesDialog.access$100(dialog);
  }
}
