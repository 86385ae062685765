/*
 * Edits a transaction's body as plain text on top of HtmlViewer. Every transaction counts as
 * having a body, a missing body shows as empty text, and a successful applyFilter always writes
 * the editor's text back, edited or not.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

/**
 * Text editor
 */
@SuppressWarnings({"WeakerAccess", "NonJREEmulationClassesInClientCode"})
public final class TextEditor extends HtmlViewer {

  private Transaction transaction;

  private int index;

  public TextEditor() {
    super(true);
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  protected final boolean hasBody(Transaction transaction, int index) {
    // Reports a body for every transaction, so an HTML transaction without one can still be edited.
    return true;
  }

  @Override
  protected final String getBodyText(Transaction transaction, int index) {
    final String s = super.getBodyText(transaction, index);
    // A null body becomes "", so the editor always has a string to show.
    return s == null ? "" : s;
  }

  @SuppressWarnings("RedundantMethodOverride")
  @Override
  public final ViewerComponent createViewer(Transaction transaction, int index) {
    this.transaction = transaction;
    this.index = index;
    return super.createViewer(transaction, index);
  }

  @Override
  public final boolean applyFilter(boolean showErrors) {
    if (! super.applyFilter(showErrors)) {
      return false;
    }
    // update the transaction object
    if (transaction != null) {
      // The whole editor text replaces the body at the index stored by createViewer.
      final String s = delegate.getEditorPane().getText();
      setBodyText(transaction, index, s);
    }
    return true;
  }

}
