/*
 * When the desktop's selected tab changes, casts the selected component to ContentFrame and passes
 * it to the frame; a selected component of any other type makes the cast throw.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ContentFrame;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class DesktopChangeListener implements ChangeListener {
  private CharlesFrame frame;

  DesktopChangeListener(CharlesFrame charlesFrame) {
    this.frame = charlesFrame;
  }

  @Override
  public final void stateChanged(ChangeEvent e) {
    ContentFrame currentContentFrame = (ContentFrame) frame.desktop.getSelectedComponent();
    frame.selectedFrameChanged(currentContentFrame);
  }
}
