/*
 * Renders cells like its parent renderer, but for a Transaction value it replaces the text with
 * the transaction's file label.
 */
package com.xk72.charles.gui.transaction.lib;

import com.xk72.charles.gui.lib.TransactionNameFormatter;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

import javax.swing.JTable;

public class TransactionFileNameTableCellRenderer extends TransactionTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus, int row, int column) {
        // Runs first so the parent's setup is done before the text is replaced; values that are
        // not Transactions keep whatever text it set.
        super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);
        if (o instanceof Transaction) {
            final Transaction transaction = (Transaction) o;
            setText(TransactionNameFormatter.getFileLabel(transaction, true));
        }
        return this;
    }
}
