/*
 * Holds one immutable time span of a transaction, with its flow type and byte count, ordered by
 * start time.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

final class FlowEvent implements Comparable
{
    public final Transaction transaction;
    public final ChartFlowTableModel.FlowType type;
    public final long startTime;
    public final long endTime;
    public final long bytes;

    public FlowEvent(Transaction transaction, ChartFlowTableModel.FlowType type, long start, long end, long bytes)
    {
        this.transaction = transaction;
        this.type = type;
        this.startTime = start;
        this.endTime = end;
        this.bytes = bytes;
    }

    private int compareByStart(FlowEvent f)
    {
        return Long.compare(this.startTime, f.startTime);
    }

    @Override
    public final int compareTo(Object o)
    {
        // Orders by startTime alone via Long.compare, so events that start together compare equal
        // whatever their type; any other argument type throws ClassCastException.
        return this.compareByStart((FlowEvent)o);
    }
}
