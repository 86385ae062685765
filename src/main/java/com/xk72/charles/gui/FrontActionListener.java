/*
 * Action listener that brings the main frame to the front whenever its action fires; the event's
 * details are not used.
 */
package com.xk72.charles.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FrontActionListener implements ActionListener {
  private CharlesFrame frame;

  FrontActionListener(CharlesFrame charlesFrame) {
    this.frame = charlesFrame;
  }

  @Override
  public final void actionPerformed(ActionEvent evt) {
    frame.bringToFront();
  }
}
