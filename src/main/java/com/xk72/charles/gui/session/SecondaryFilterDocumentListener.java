/*
 * Re-applies the frame's secondary filter on every change to the watched document (insert, remove
 * or attribute change), so the secondary filtering follows each edit of that field.
 */
package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class SecondaryFilterDocumentListener implements DocumentListener {

  private AbstractSessionFrame f;

  SecondaryFilterDocumentListener(final AbstractSessionFrame f) {
    this.f = f;
  }

  public final void changedUpdate(DocumentEvent documentEvent) {
    AbstractSessionFrame.applySecondaryFilter(f);
  }

  public final void insertUpdate(DocumentEvent documentEvent) {
    AbstractSessionFrame.applySecondaryFilter(f);
  }

  public final void removeUpdate(DocumentEvent documentEvent) {
    AbstractSessionFrame.applySecondaryFilter(f);
  }

}
