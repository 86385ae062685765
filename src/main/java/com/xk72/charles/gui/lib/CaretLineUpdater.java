package com.xk72.charles.gui.lib;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/*
 * A listener which revalidates and repaints the line number
 * margin whenever the number of lines has changed.
 */
final class CaretLineUpdater
    implements CaretListener {
  private LineNumberMargin owner;

  CaretLineUpdater (LineNumberMargin owner) {
    this.owner = owner;
  }

  @Override
  public final void caretUpdate (CaretEvent event) {
    int newLines = owner.getLineCount();
    // Layout work is done only when the line count changes, not on every caret move. The stored
    // count is refreshed so the next change is detected.
    if (newLines != owner.lines) {
      owner.revalidate();
      owner.repaint();
      owner.lines = owner.getLineCount();
    }
  }
}
