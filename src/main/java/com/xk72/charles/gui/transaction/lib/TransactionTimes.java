package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

/**
 * Start and end times linked through previous and sibling references.
 */
final class TransactionTimes {

    public Date startTime;
    public Date endTime;
    public TransactionTimes previous;
    public TransactionTimes sibling;

    TransactionTimes() {
    }

}
