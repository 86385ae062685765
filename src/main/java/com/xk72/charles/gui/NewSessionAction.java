/*
 * Menu action that creates a new session through the file manager and makes it the proxy manager's
 * current session; the action event itself is not used.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.model.Session;

import java.awt.event.ActionEvent;

class NewSessionAction extends CharlesAction {
  final CharlesFrame frame;

  NewSessionAction(CharlesFrame frame, String name, String description) {
    super(name, description);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Session session = frame.ctx.getFileManager().createSession();
    frame.ctx.getProxyManager().setSession(session);
  }
}
