/*
 * Shows an error alert titled "Save All" for an IOException raised while saving WebSocket
 * messages. The alert is parented on the component that was the source of the save task's event.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JOptionPane;

final class SaveWebSocketErrorTask implements Runnable {
  private IOException exception;
  private SaveWebSocketMessagesTask action;

  SaveWebSocketErrorTask(SaveWebSocketMessagesTask action, IOException exception) {
    this.action = action;
    this.exception = exception;
  }

  @Override
  public final void run() {
    ExtendedJOptionPane.showAlert((Component)action.event.getSource(), exception, "Save All", JOptionPane.ERROR_MESSAGE);
  }
}
