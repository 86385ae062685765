/*
 * Lets a ChangeTrackingEditor learn that a document it watches was edited. Inserts, removals and
 * attribute changes all go to the same call, and the event itself is not passed on.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Forwards every kind of document change to the owner's markModified.
 */
final class FieldChangeListener implements DocumentListener {

  /**
   * Gets markModified for each event once this listener is registered on a document.
   */
  private ChangeTrackingEditor owner;

  FieldChangeListener(ChangeTrackingEditor owner) {
    this.owner = owner;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void insertUpdate(DocumentEvent e) {
    owner.markModified();
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void removeUpdate(DocumentEvent e) {
    owner.markModified();
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void changedUpdate(DocumentEvent e) {
    owner.markModified();
  }

}
