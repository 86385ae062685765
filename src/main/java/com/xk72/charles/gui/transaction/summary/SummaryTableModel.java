/*
 * Supplies a summary table with one row per transaction gathered from the selected nodes, followed
 * by three footer rows: Total (header bytes, body bytes, summed times), Grand Total (header plus
 * body bytes) and Duration (earliest start to latest end). view rebuilds the list and all totals
 * while holding the transactions list as a lock, and both value getters read under that same lock.
 * When a single transaction is viewed, the model listens to its collected children, and a change
 * re-runs view(source). clear drops the listeners and zeroes every total.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.FooterTableModel;
import com.xk72.charles.gui.lib.SortableTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SummaryTableModel extends AbstractTableModel implements ModelListener, SortableTableModel, FooterTableModel {

  /**
   * Holds the rows and also serves as the monitor guarding size and the totals.
   */
  private final List<Transaction> transactions = new ArrayList<Transaction>();

  /**
   * Kept so that modelChanged can rebuild from the same selection.
   */
  private ModelNode[] source;
  /**
   * The number of data rows as of the last view or clear; row indexes at or above it are footer
   * rows.
   */
  private int size;
  private int totalHeaderBytes;
  private int totalBodyBytes;
  private long totalTimes;
  /**
   * This differs from totalTimes. For transactions spanning 0–1000 ms and 500–1500 ms, totalTimes
   * is 2000 but duration is 1500.
   */
  private long duration;

  private static final String[] columnNames =
    {
      "#",
      "Resource",
      "Host",
      "Code",
      "Mime Type",
      "Header",
      "Body",
      "Time"
    };
  /**
   * Matched by index to columnNames; sizes and time are shown as formatted strings, and
   * getComparableColumnClass supplies the numeric types used for sorting.
   */
  private static final Class<?>[] columnClasses =
    {
      Integer.class,
      Transaction.class,
      String.class,
      Integer.class,
      String.class,
      String.class,
      String.class,
      String.class
    };

  private final ValueFormatter formatter = new DefaultValueFormatter();

  public SummaryTableModel() {
  }

  public void view(ModelNode[] nodes) {
    synchronized(transactions) {
      // Detaches from the nodes of the previous view before the list is cleared and refilled.
      for(int i = 0; i < size; i++) {
        final ModelNode node = transactions.get(i);
        node.removeModelListener(this);
      }
      source = nodes;
      transactions.clear();
      final TransactionCollector collector = new TransactionCollector(transactions);
      collector.collect(nodes);

      // With exactly one Transaction selected, its children are appended, and this model registers
      // on every entry after the first.
      if(nodes.length == 1 && nodes[0] instanceof Transaction) {
        final Transaction transaction = ((Transaction) nodes[0]);
        collector.addChildren(transaction);
        for(int i = 1; i < transactions.size(); i++) {
          final Transaction kid = transactions.get(i);
          kid.addModelListener(this);
        }
      }

      size = transactions.size();

      totalHeaderBytes = 0;
      totalBodyBytes = 0;
      totalTimes = 0;
      Date earliestStartTime = null;
      Date latestEndTime = null;
      for(int i = 0; i < size; i++) {
        final Transaction t = transactions.get(i);
        totalHeaderBytes += t.getResponseHeaderSize();
        // The response size is narrowed to int before it is added.
        totalBodyBytes += (int)t.getResponseSize();
        // Transactions with a null start or end are left out of the earliest and latest bounds.
        if(t.getStartTime() != null && (earliestStartTime == null || t.getStartTime().before(earliestStartTime)))
          earliestStartTime = t.getStartTime();

        if(t.getEndTime() != null && (latestEndTime == null || t.getEndTime().after(latestEndTime)))
          latestEndTime = t.getEndTime();

        // A transaction adds to totalTimes only when it has both a start and an end.
        if(t.getEndTime() != null && t.getStartTime() != null)
          totalTimes += t.getEndTime().getTime() - t.getStartTime().getTime();
      }

      // An empty list, or one with no start or no end, gives a duration of 0.
      if(earliestStartTime != null && latestEndTime != null)
        duration = latestEndTime.getTime() - earliestStartTime.getTime();
      else
        duration = 0;
    }
    // The change event is fired after the lock has been released.
    fireTableDataChanged();
  }

  public void clear() {
    source = null;
    synchronized(transactions) {
      for(int i = 0; i < size; i++) {
        final ModelNode node = transactions.get(i);
        node.removeModelListener(this);
      }
      transactions.clear();
    }
    size = 0;
    totalTimes = 0;
    totalHeaderBytes = 0;
    totalBodyBytes = 0;
    duration = 0;
    fireTableDataChanged();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return columnClasses[columnIndex];
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    synchronized(transactions) {
      // Rows 0 to size-1 are transactions, row size is Total, size+1 is Grand Total and size+2 is
      // Duration; with four transactions, rows 4, 5 and 6 are the footers.
      if(rowIndex < size) {
        final Transaction transaction = transactions.get(rowIndex);
        switch(columnIndex) {
          // Column -1 returns the raw Transaction, which TransactionDoubleClickListener relies on.
          case -1: return transaction;
          case 0:
            return rowIndex + 1;
          case 1:
            return transaction;
          case 2:  // Host, Port
            // A port of -1 means none is shown, so only the host appears.
            if(transaction.getPort() != -1)
              return transaction.getHost() + ":" + transaction.getPort();
            return transaction.getHost();
          case 3:  // Response Code
            return transaction.getResponseStatus();
          case 4:  // Response Type
            if(transaction.getResponseHeader() != null)
              return com.xk72.charles.lib.ContentTypeUtils.getMimeType(transaction.getResponseHeader());
            return null;
          case 5:  // Response Header Size
            if(transaction.getResponseHeader() != null)
              return formatter.formatBytes(transaction.getResponseHeaderSize());
            return null;
          case 6:  // Response Body Size
            if(transaction.hasResponseBody())
              return formatter.formatBytes(transaction.getResponseSize());
            return null;

          case 7:  // Time
            if(transaction.getEndTime() != null  && transaction.getStartTime() != null)
              return formatter.formatDuration(transaction.getEndTime().getTime() - transaction.getStartTime().getTime());
            return null;

          default:
            return null;
        }
      } else if(rowIndex == size) {
        switch(columnIndex) {
          case 1:
            return "Total";

          case 5:
            return formatter.formatBytes(totalHeaderBytes);

          case 6:
            return formatter.formatBytes(totalBodyBytes);

          case 7:
            return formatter.formatDuration(totalTimes);

          default:
            return null;
        }
      } else if(rowIndex == size + 1) {
        switch(columnIndex) {
          case 1:
            return "Grand Total";

          case 6:
            // The grand total of header and body bytes appears in the Body column.
            return formatter.formatBytes(totalHeaderBytes + totalBodyBytes);

          default:
            return null;
        }
      } else if(rowIndex == size + 2) {
        switch(columnIndex) {
          case 1:
            return "Duration";

          case 7:
            return formatter.formatDuration(duration);

          default:
            return null;
        }
      }
    }
    // Rows past the Duration footer yield null.
    return null;
  }

  @Override
  public int getRowCount() {
    return size + getFooterRows();
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int index) {
    return columnNames[index];
  }

  @Override
  public void modelChanged(ModelEvent event) {
    // Any change is handled by a full rebuild of the rows and totals.
    view(source);
  }

  @Override
  public void modelChildRemoved(ModelEvent event) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void modelChildAdded(ModelEvent event) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getFooterRows() {
    return 3;
  }

  /**
   * Sorting uses these types: Resource by file name, Header by int size, Body and Time by long
   * values.
   */
  @Override
  public Class<?> getComparableColumnClass(int columnIndex) {
    switch(columnIndex) {
      case 1:
        return String.class;

      case 5:
        return Integer.class;

      case 6:
      case 7:
        return Long.class;

      default:
        return getColumnClass(columnIndex);
    }
  }

  @Override
  public Object getComparableValueAt(int rowIndex, int columnIndex) {
    synchronized(transactions) {
      if(rowIndex < size) {
        final Transaction transaction = transactions.get(rowIndex);
        switch(columnIndex) {
          case 1:
            return transaction.getFileName();

          case 5:  // Response Header Size
            if(transaction.getResponseHeader() != null)
              return transaction.getResponseHeaderSize();
            return null;

          case 6:  // Response Body Size
            if(transaction.hasResponseBody())
              return transaction.getResponseSize();
            return null;

          case 7:  // Time
            // Time is sorted by the raw total from TransactionTimings rather than the formatted
            // text.
            return TransactionTimings.getTotalTime(transaction, null);

          default:
            // Other columns compare on their displayed values; footer rows return null.
            return getValueAt(rowIndex, columnIndex);
        }
      }
    }
    return null;
  }
}
