package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.CssBodyViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

/**
 * Text Editor with change tracking
 */
@SuppressWarnings({"WeakerAccess", "NonJREEmulationClassesInClientCode"})
public final class ChangeTrackingTextEditor extends CssBodyViewer {

  private final DocumentListener listener;

  private Transaction transaction;

  private int index;

  // Set by the document listener; commit writes text back only when this is true.
  volatile boolean textChanged = false;

  public ChangeTrackingTextEditor() {
    super(true);
    // One listener is kept for the editor's lifetime so that the same instance can be removed in
    // commit.
    this.listener = new TextChangeListener(this);
  }

  // Called by TextChangeListener to record an edit.
  void markChanged() {
    textChanged = true;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  protected final boolean hasBody(Transaction transaction, int index) {
    return true;
  }

  @Override
  protected final String getBodyText(Transaction transaction, int index) {
    // Null text becomes an empty string.
    final String s = super.getBodyText(transaction, index);
    return s == null ? "" : s;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final ViewerComponent createViewer(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;
    ViewerComponent viewerComponent = super.createViewer(transaction, index);
    // The listener is added after super.createViewer has loaded the text, so loading it does
    // not count as a change.
    delegate.getEditorPane().getDocument().addDocumentListener(listener);
    // Cleared after the listener is attached, so any events raised while attaching do not count as
    // edits.
    textChanged = false;
    return viewerComponent;
  }

  @Override
  public final boolean applyFilter(boolean showErrors) {
    if (! super.applyFilter(showErrors)) {
      return false;
    }
    // update the transaction object
    if (transaction != null && textChanged) {
      final String s = delegate.getEditorPane().getText();
      setBodyText(transaction, index, s);
    }
    // The listener is removed only after a successful commit; when super.applyFilter refuses, it stays
    // attached.
    delegate.getEditorPane().getDocument().removeDocumentListener(listener);
    return true;
  }

}
