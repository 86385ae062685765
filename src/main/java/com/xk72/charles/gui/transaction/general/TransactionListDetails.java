package com.xk72.charles.gui.transaction.general;

/**
 * Overview of a list of transactions: only the totals NodeTreeDetails keeps, with no rows of its own.
 */
public final class TransactionListDetails extends NodeTreeDetails
{
    /**
     * Nothing to set up here; every total comes from NodeTreeDetails.
     */
    public TransactionListDetails()
    {
        super();
    }
}
