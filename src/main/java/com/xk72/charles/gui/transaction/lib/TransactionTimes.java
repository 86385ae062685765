package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

/**
 * Start and end times linked through next and sibling references.
 */
final class TransactionTimes {

    public Date startTime;
    public Date endTime;
    public TransactionTimes next;
    public TransactionTimes sibling;

    TransactionTimes() {
    }

}
