package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One row per transaction in start order, each bar placed between the earliest start and the
 * latest end of all of them.
 */
public class ChartTimelineTableModel extends AbstractTableModel
{
    private static final String[] COLUMN_NAMES = { "#", "Resource", "Timeline" };

    final DefaultValueFormatter formatter = new DefaultValueFormatter();
    Date minStart;
    Date maxEnd;

    private final List<Transaction> transactions = new ArrayList<Transaction>();
    private final List<TimelineRow> rows = new ArrayList<TimelineRow>();

    public void view(ModelNode[] nodes)
    {
        transactions.clear();
        rows.clear();
        new TransactionCollector(transactions).collect(nodes);
        // Transactions without a start time go last.
        Collections.sort(transactions, (a, b) -> {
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
        if (pending || maxEnd == null)
            maxEnd = now;
        if (minStart == null)
            minStart = maxEnd;

        for (Transaction t : transactions)
        {
            TimelineRow row = new TimelineRow(this);
            row.updateFromTransaction(t);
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
                return transactions.get(rowIndex);
            case 0:
                return rowIndex + 1;
            default:
                return rows.get(rowIndex);
        }
    }
}
