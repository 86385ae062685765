package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

/**
 * A chart tab's table: label columns, then the chart column, which shows the row's ChartRowModel.
 */
public abstract class ChartTableModel<R extends ChartRowModel> extends AbstractTableModel
{
    /**
     * Shared with the rows and the axis formats, so every column formats values the same way.
     */
    final DefaultValueFormatter formatter = new DefaultValueFormatter();
    /**
     * One row model per table row, in display order.
     */
    final List<R> rows = new ArrayList<R>();

    private final String[] columnNames;
    /** The transactions below the viewed nodes, in the order update sorted them */
    private List<Transaction> transactions = new ArrayList<Transaction>();

    ChartTableModel(String... columnNames)
    {
        this.columnNames = columnNames;
    }

    /**
     * Replaces the whole content each time.
     */
    public void view(ModelNode[] nodes)
    {
        rows.clear();
        // The list is replaced rather than cleared, because update sorts it in place and
        // getValueAt then indexes it.
        transactions = new ArrayList<Transaction>();
        new TransactionCollector(transactions).collect(nodes);
        update(transactions);
        // Fired only after update has built every row, so listeners never see a half-filled table.
        fireTableDataChanged();
    }

    /**
     * Works out the chart's range from the transactions below the viewed nodes and adds the rows.
     */
    abstract void update(List<Transaction> transactions);

    /**
     * Adds a row per transaction, in order, each filled from its transaction.
     */
    final void addRows(List<Transaction> transactions, Supplier<R> newRow)
    {
        // Each row model is filled from its transaction before it is added.
        for (Transaction t : transactions)
        {
            R row = newRow.get();
            row.updateFromTransaction(t);
            rows.add(row);
        }
    }

    @Override
    public int getRowCount()
    {
        return rows.size();
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return columnNames[column];
    }

    /**
     * A row per transaction, in the "#", "Resource", chart layout; models with other rows override this.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // This relies on the rows having been added in the same order as the transactions list.
        return getValueAt(rowIndex, columnIndex, transactions.get(rowIndex));
    }

    /**
     * The value of a row in the "#", "Resource", chart layout, whose resource is the given transaction.
     */
    final Object getValueAt(int rowIndex, int columnIndex, Transaction transaction)
    {
        switch (columnIndex)
        {
            // Column -1 is not shown; listeners use it to get the row's Transaction.
            case -1:
            // Column 1 shows the transaction itself as the resource.
            case 1:
                return transaction;
            // Row numbers start at 1.
            case 0:
                return rowIndex + 1;
            default:
                // Every column after the resource holds the row model, which draws the chart bar.
                return rows.get(rowIndex);
        }
    }
}
