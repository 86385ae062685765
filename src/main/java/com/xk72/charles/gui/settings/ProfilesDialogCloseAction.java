/*
 * Closes the profiles dialog it was built with, by passing that dialog to ProfilesDialog.close.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Escape action: closes the profiles dialog.
 */
class ProfilesDialogCloseAction extends AbstractAction {
  final ProfilesDialog dialog;

  ProfilesDialogCloseAction(ProfilesDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    ProfilesDialog.close(dialog);
  }
}
