package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;

/**
 * Supplies the transaction that menu actions apply to; may return null.
 */
public interface TransactionProvider {

    Transaction getTransaction();
}
