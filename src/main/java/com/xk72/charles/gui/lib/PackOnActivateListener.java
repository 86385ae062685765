/*
 * On the first window activation, packs the dialog and removes itself so it runs only once. It
 * then calls packed() on the dialog and passes the packed dialog to
 * TableRowDialogs.lockMinimumSize.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class PackOnActivateListener extends WindowAdapter {
  private PackAwareJDialog dialog;

  PackOnActivateListener(PackAwareJDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void windowActivated(WindowEvent event) {
    dialog.pack();
    dialog.removeWindowListener(this);
    dialog.packed();
    TableRowDialogs.lockMinimumSize(dialog);
  }
}
