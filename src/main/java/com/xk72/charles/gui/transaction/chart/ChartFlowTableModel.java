package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.LongTriple;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row per chunk of request or response data, in time order, each bar placed between the first
 * and the last chunk of all the transactions.
 */
public class ChartFlowTableModel extends ChartTableModel<FlowRow>
{
    /**
     * Whether a chunk was sent in the request or received in the response.
     */
    public enum FlowType
    {
        REQUEST,
        RESPONSE
    }

    /**
     * The chart's time range. With no chunks at all, both are 0.
     */
    long start;
    long end;

    private final List<FlowEvent> events = new ArrayList<FlowEvent>();

    public ChartFlowTableModel()
    {
        super("#", "Resource", "Flow");
    }

    @Override
    @SuppressWarnings("unchecked")
    void update(List<Transaction> transactions)
    {
        // Rows follow the events rather than the transactions, so the two lists must be rebuilt
        // together.
        events.clear();
        for (Transaction t : transactions)
        {
            // Each sample holds its start time, end time and byte count.
            for (LongTriple sample : t.getRequestFlow().getData())
            {
                events.add(new FlowEvent(t, FlowType.REQUEST, sample.first, sample.second, sample.third));
            }
            for (LongTriple sample : t.getResponseFlow().getData())
            {
                events.add(new FlowEvent(t, FlowType.RESPONSE, sample.first, sample.second, sample.third));
            }
        }
        // The raw cast is there only so Collections.sort accepts the list. The sort relies on
        // FlowEvent's own ordering.
        Collections.sort((List) events);

        start = Long.MAX_VALUE;
        end = 0;
        for (FlowEvent event : events)
        {
            start = Math.min(start, event.startTime);
            end = Math.max(end, event.endTime);
        }
        // Without this, an empty chart would run from Long.MAX_VALUE to 0.
        if (events.isEmpty())
        {
            start = 0;
        }

        for (FlowEvent event : events)
        {
            FlowRow row = new FlowRow(this);
            row.setFlowEvent(event);
            rows.add(row);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // There is one row per chunk, so a transaction can appear on several rows. The row's
        // transaction comes from its event, not from the base list.
        return getValueAt(rowIndex, columnIndex, events.get(rowIndex).transaction);
    }
}
