/*
 * Runnable that sets the main frame's status label to the text given at construction, which lets
 * the update be queued to run on the Swing event thread.
 */
package com.xk72.charles.gui;

final class StatusTextUpdater implements Runnable {
  private CharlesFrame frame;
  private String text;

  StatusTextUpdater(CharlesFrame charlesFrame, String text) {
    this.frame = charlesFrame;
    this.text = text;
  }

  @Override
  public final void run() {
    frame.statusLabel.setText(text);
  }
}
