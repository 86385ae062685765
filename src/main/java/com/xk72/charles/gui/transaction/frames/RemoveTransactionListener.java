/*
 * When a compose frame shows an editable transaction, this removes it, clears the frame and
 * selects the transaction's source in the session. The source is read before remove() so it is
 * still at hand afterwards. With nothing shown it does nothing.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RemoveTransactionListener implements ActionListener
{
    private ComposeTransactionFrame frame;

    RemoveTransactionListener(ComposeTransactionFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
        EditableTransaction transaction;

        if ((transaction = (EditableTransaction)frame.getCurrent()) != null)
        {
            Transaction source = transaction.getSource();
            transaction.remove();
            frame.clear();
            frame.session.select(source);
        }
    }
}
