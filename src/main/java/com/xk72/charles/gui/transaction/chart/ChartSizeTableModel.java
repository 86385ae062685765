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
 * One row per transaction, largest response first, each bar scaled against the largest response.
 */
public class ChartSizeTableModel extends AbstractTableModel
{
    private static final String[] COLUMN_NAMES = { "#", "Resource", "Size" };

    final DefaultValueFormatter formatter = new DefaultValueFormatter();
    long maxSize;

    private final List<Transaction> transactions = new ArrayList<Transaction>();
    private final List<ChartSizeRowModel> rows = new ArrayList<ChartSizeRowModel>();

    @SuppressWarnings("unchecked")
    public void view(ModelNode[] nodes)
    {
        transactions.clear();
        rows.clear();
        new TransactionCollector(transactions).collect(nodes);
        Collections.sort(transactions, Collections.reverseOrder(new TransactionSizeComparator()));

        maxSize = 0;
        for (Transaction t : transactions)
        {
            maxSize = Math.max(maxSize, t.getTotalResponseSize());
        }

        for (Transaction t : transactions)
        {
            ChartSizeRowModel row = new ChartSizeRowModel(this);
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
