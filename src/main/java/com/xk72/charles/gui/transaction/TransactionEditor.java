package com.xk72.charles.gui.transaction;

import com.xk72.charles.model.Transaction;

import java.awt.Component;

/**
 * Edits one side of a transaction, request or response, in a set of editor tabs.
 */
public interface TransactionEditor {

  /**
   * Shows the transaction in the editors.
   * @param direction TransactionViewer.FLAG_REQUEST or FLAG_RESPONSE
   */
  void setTransaction(Transaction transaction, int direction);

  /** Writes the edits into the transaction; false if they could not be applied */
  boolean applyChanges();

  /**
   * Forgets the transaction shown and empties the editors.
   */
  void clear();

  Component getComponent();

  /**
   * Tab title, naming the side being edited.
   */
  String getTitle();
}
