/*
 * Handles the compose frame's Execute button: if an editable transaction is showing and the editor
 * accepts its pending changes, a TransactionRepeater sends the underlying transaction.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.repeat.TransactionRepeater;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ComposeExecuteListener implements ActionListener {

    private ComposeTransactionFrame composeFrame;

    ComposeExecuteListener(final ComposeTransactionFrame composeFrame) {
        this.composeFrame = composeFrame;
    }

    @Override
    public final void actionPerformed(final ActionEvent evt) {
        EditableTransaction transaction = (EditableTransaction)composeFrame.getCurrent();
        if (transaction != null) {
            // Changes are applied before the repeater reads the transaction; if applyChanges
            // returns false, nothing is sent.
            if (composeFrame.editor.applyChanges()) {
                TransactionRepeater repeater = new TransactionRepeater(transaction.getTransaction());
                repeater.execute();
            }
        }
    }
}
