package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One row per transaction, longest first, each bar scaled against the longest duration.
 */
public class ChartDurationTableModel extends AbstractTableModel
{
    private static final String[] COLUMN_NAMES = { "#", "Resource", "Duration" };

    final DefaultValueFormatter formatter = new DefaultValueFormatter();
    long maxDuration;

    private final List<Transaction> transactions = new ArrayList<Transaction>();
    private final List<DurationRow> rows = new ArrayList<DurationRow>();

    static long getDuration(Transaction transaction)
    {
        return transaction.getDuration();
    }

    public void view(ModelNode[] nodes)
    {
        transactions.clear();
        rows.clear();
        new TransactionCollector(transactions).collect(nodes);
        Collections.sort(transactions, (a, b) -> Long.compare(getDuration(b), getDuration(a)));

        maxDuration = 0;
        for (Transaction t : transactions)
        {
            maxDuration = Math.max(maxDuration, getDuration(t));
        }

        for (Transaction t : transactions)
        {
            DurationRow row = new DurationRow(this);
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
