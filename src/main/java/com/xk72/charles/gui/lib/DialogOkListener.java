/*
 * Forwards the action to the wrapped listener and then disposes the dialog, so the dialog closes
 * only if the listener returns without throwing.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

final class DialogOkListener implements ActionListener {
  private ActionListener listener;
  private JDialog dialog;

  DialogOkListener(ActionListener listener, JDialog dialog) {
    this.listener = listener;
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed(ActionEvent event) {
    listener.actionPerformed(event);
    dialog.dispose();
  }
}
