package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Forwards every kind of document change to FieldEditor.access$100 on the owner.
 */
final class FieldChangeListener implements DocumentListener {

  private FieldEditor owner;

  FieldChangeListener(FieldEditor owner) {
    this.owner = owner;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void insertUpdate(DocumentEvent e) {
    // Inserts, removes and attribute changes are all treated the same.
    FieldEditor.access$100(owner);
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void removeUpdate(DocumentEvent e) {
    FieldEditor.access$100(owner);
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final void changedUpdate(DocumentEvent e) {
    FieldEditor.access$100(owner);
  }

}
