/*
 * Opens the descriptor registry settings as a modal dialog when the owner's registry button is
 * clicked. The dialog's parent is the dialog that contains that button, or null if there is none.
 * A window listener built from this listener is attached before the dialog is shown.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class RegistryButtonListener implements ActionListener {
  final ProtobufOptionsPanel owner;

  RegistryButtonListener(ProtobufOptionsPanel owner) {
    this.owner = owner;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, owner.registryButton);
    SettingsDialog settings = new SettingsDialog(dialog, "Descriptor Registry",
      new ProtobufSettingsPanel().getRegistryPanels());
    settings.setModal(true);
    // Added before setVisible, because setVisible(true) on a modal dialog blocks until the dialog
    // closes.
    settings.addWindowListener(new ViewerWindowCloseAdapter(this));
    settings.setVisible(true);
  }
}
