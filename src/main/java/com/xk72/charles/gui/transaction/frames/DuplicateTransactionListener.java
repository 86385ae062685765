/*
 * When a compose frame shows an editable transaction, this replaces its underlying transaction
 * with a clone of its source, then clears the frame and shows the same wrapper again so the panels
 * reload from the copy; with nothing shown it does nothing.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DuplicateTransactionListener implements ActionListener
{
    private ComposeTransactionFrame frame;

    DuplicateTransactionListener(ComposeTransactionFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
        EditableTransaction transaction;

        if ((transaction = (EditableTransaction)frame.getCurrent()) != null)
        {
            transaction.setTransaction((Transaction)transaction.getSource().clone());
            frame.clear();
            frame.show(transaction);
        }
    }
}
