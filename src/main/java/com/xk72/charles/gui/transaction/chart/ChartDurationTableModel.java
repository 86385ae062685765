/*
 * Builds the duration chart's rows: update sorts the transactions and records the longest duration
 * in maxDuration, which the rows scale their bars against.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Collections;
import java.util.List;

/**
 * One row per transaction, longest first, each bar scaled against the longest duration.
 */
public class ChartDurationTableModel extends ChartTableModel<DurationRow>
{
    long maxDuration;

    public ChartDurationTableModel()
    {
        super("#", "Resource", "Duration");
    }

    static long getDuration(Transaction transaction)
    {
        return transaction.getDuration();
    }

    @Override
    void update(List<Transaction> transactions)
    {
        // Sorts the list in place, longest first, so row n and the base model's transaction n stay
        // the same; an empty list leaves maxDuration at 0.
        Collections.sort(transactions, (a, b) -> Long.compare(getDuration(b), getDuration(a)));

        maxDuration = 0;
        for (Transaction t : transactions)
        {
            maxDuration = Math.max(maxDuration, getDuration(t));
        }

        addRows(transactions, () -> new DurationRow(this));
    }
}
