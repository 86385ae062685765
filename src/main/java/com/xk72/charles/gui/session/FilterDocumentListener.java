/*
 * Re-applies the frame's main filter on every change to the watched document, whether text is
 * inserted or removed or attributes change, so filtering follows each edit as it happens.
 */
package com.xk72.charles.gui.session;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class FilterDocumentListener implements DocumentListener {

  private AbstractSessionFrame f;

  FilterDocumentListener(final AbstractSessionFrame f) {
    this.f = f;
  }

  public final void changedUpdate(DocumentEvent documentEvent) {
    AbstractSessionFrame.applyFilter(f);
  }

  public final void insertUpdate(DocumentEvent documentEvent) {
    AbstractSessionFrame.applyFilter(f);
  }

  public final void removeUpdate(DocumentEvent documentEvent) {
    AbstractSessionFrame.applyFilter(f);
  }

}
