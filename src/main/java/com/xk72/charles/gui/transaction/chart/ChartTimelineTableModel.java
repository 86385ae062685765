package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One row per transaction in start order, each bar placed between the earliest start and the
 * latest end of all of them.
 */
public class ChartTimelineTableModel extends ChartTableModel<TimelineRow>
{
    Date minStart;
    Date maxEnd;

    public ChartTimelineTableModel()
    {
        super("#", "Resource", "Timeline");
    }

    @Override
    void update(List<Transaction> transactions)
    {
        // Transactions without a start time go last.
        Collections.sort(transactions, (a, b) -> {
            // If only one start time is null, that transaction sorts after the other. Two nulls
            // compare equal.
            if (a.getStartTime() == null || b.getStartTime() == null)
                return a.getStartTime() == null ? (b.getStartTime() == null ? 0 : 1) : -1;
            return a.getStartTime().compareTo(b.getStartTime());
        });

        minStart = null;
        maxEnd = null;
        boolean pending = false;
        for (Transaction t : transactions)
        {
            if (t.getStartTime() != null && (minStart == null || t.getStartTime().before(minStart)))
                minStart = t.getStartTime();
            if (t.getEndTime() == null)
                pending = true;
            else if (maxEnd == null || t.getEndTime().after(maxEnd))
                maxEnd = t.getEndTime();
        }
        // An unfinished transaction runs the range up to now.
        Date now = new Date();
        // Also used when no transaction has ended, so the range always has an end.
        if (pending || maxEnd == null)
            maxEnd = now;
        // When no transaction has a start time, the range collapses to a single point at maxEnd.
        if (minStart == null)
            minStart = maxEnd;

        addRows(transactions, () -> new TimelineRow(this));
    }
}
