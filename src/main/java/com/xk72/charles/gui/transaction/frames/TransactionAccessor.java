/*
 * Exposes a TransactionViewFrame's transaction field as a TransactionProvider, reading the field
 * on every call so it follows whatever transaction the frame currently holds.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.actions.TransactionProvider;
import com.xk72.charles.model.Transaction;

final class TransactionAccessor implements TransactionProvider
{
    private TransactionViewFrame frame;

    TransactionAccessor(TransactionViewFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public final Transaction getTransaction()
    {
        return frame.transaction;
    }
}
