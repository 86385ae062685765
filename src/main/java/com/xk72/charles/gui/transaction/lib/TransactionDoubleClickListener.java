/*
 * Turns a double click on a table row into a selection of that row's Transaction through the given
 * NodeSelector.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
 * Listener that, on a double click, selects the Transaction obtained from the table model.
 */
public final class TransactionDoubleClickListener extends MouseAdapter {
  private final JTable table;
  private final NodeSelector selector;

  public TransactionDoubleClickListener(JTable table, NodeSelector selector) {
    this.table = table;
    this.selector = selector;
  }

  @Override
  public final void mouseClicked(MouseEvent e) {
    if(e.getClickCount() == 2) {
      int row = table.rowAtPoint(e.getPoint());
      // rowAtPoint returns -1 when the click is not on any row.
      if(row != -1) {
        // Column -1 asks the model for the row object itself, as SummaryTableModel's getValueAt
        // does for -1. The view row is passed to the model without conversion.
        final Transaction transaction = (Transaction) table.getModel().getValueAt(row, -1);
        if(transaction != null) {
          selector.select(transaction);
        }
      }
    }
  }
}
