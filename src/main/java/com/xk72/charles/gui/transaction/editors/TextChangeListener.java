/*
 * Lets a ChangeTrackingTextEditor know that its text changed. The editor adds this listener after
 * createViewer has loaded the text and removes it after a successful applyFilter. Any event in
 * between sets the flag that decides whether the text is written back.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class TextChangeListener implements DocumentListener {

  /**
   * Receives markChanged for inserts, removals and attribute changes alike.
   */
  private ChangeTrackingTextEditor owner;

  TextChangeListener(ChangeTrackingTextEditor owner) {
    this.owner = owner;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void insertUpdate(DocumentEvent e) {
    owner.markChanged();
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void removeUpdate(DocumentEvent e) {
    owner.markChanged();
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void changedUpdate(DocumentEvent e) {
    owner.markChanged();
  }

}
