/*
 * Builds the size chart's rows: update sorts the transactions by size, largest first, and records
 * the largest total response size in maxSize for the rows to scale against.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Collections;
import java.util.List;

/**
 * One row per transaction, largest response first, each bar scaled against the largest response.
 */
public class ChartSizeTableModel extends ChartTableModel<ChartSizeRowModel>
{
    long maxSize;

    public ChartSizeTableModel()
    {
        super("#", "Resource", "Size");
    }

    @Override
    @SuppressWarnings("unchecked")
    void update(List<Transaction> transactions)
    {
        Collections.sort(transactions, Collections.reverseOrder(new TransactionSizeComparator()));

        // Reset on each update, so with no transactions it stays 0.
        maxSize = 0;
        for (Transaction t : transactions)
        {
            maxSize = Math.max(maxSize, t.getTotalResponseSize());
        }

        addRows(transactions, () -> new ChartSizeRowModel(this));
    }
}
