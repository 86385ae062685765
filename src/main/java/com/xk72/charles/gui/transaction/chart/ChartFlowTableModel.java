package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.model.LongTriple;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One row per chunk of request or response data, in time order, each bar placed between the first
 * and the last chunk of all the transactions.
 */
public class ChartFlowTableModel extends AbstractTableModel
{
    public enum FlowType
    {
        REQUEST,
        RESPONSE
    }

    private static final String[] COLUMN_NAMES = { "#", "Resource", "Flow" };

    final DefaultValueFormatter formatter = new DefaultValueFormatter();
    long start;
    long end;

    private final List<FlowEvent> events = new ArrayList<FlowEvent>();
    private final List<FlowRow> rows = new ArrayList<FlowRow>();

    @SuppressWarnings("unchecked")
    public void view(ModelNode[] nodes)
    {
        events.clear();
        rows.clear();
        List<Transaction> transactions = new ArrayList<Transaction>();
        new TransactionCollector(transactions).collect(nodes);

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
        Collections.sort((List) events);

        start = Long.MAX_VALUE;
        end = 0;
        for (FlowEvent event : events)
        {
            start = Math.min(start, event.startTime);
            end = Math.max(end, event.endTime);
        }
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
        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return COLUMN_NAMES[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        switch (columnIndex)
        {
            // Column -1 is not shown; listeners use it to get the row's Transaction.
            case -1:
            case 1:
                return events.get(rowIndex).transaction;
            case 0:
                return rowIndex + 1;
            default:
                return rows.get(rowIndex);
        }
    }
}
