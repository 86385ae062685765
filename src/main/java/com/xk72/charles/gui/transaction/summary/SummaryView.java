/*
 * Builds the Summary panel. A SummaryTableModel is wrapped in a TableSorter, shown in a
 * SummaryJTable inside a borderless scroll pane, and the ModelNodeView calls are passed on to the
 * model: setNodes rebuilds the rows and clear empties them. Double clicking a row selects its
 * transaction through the NodeSelector. Static helpers order leaf nodes by start time, placing a
 * null start first.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.TableSorter;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.gui.transaction.ModelNodeView;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.gui.transaction.lib.TransactionDoubleClickListener;
import com.xk72.charles.model.LeafNode;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class SummaryView implements ModelNodeView {
  private SummaryTableModel tableModel;
  private JComponent component;

  public SummaryView(NodeSelector selector) {
    tableModel = new SummaryTableModel();

    final TableSorter tableSorter = new TableSorter(tableModel);

    // The table sees the sorter rather than the model, and the string names the saved column
    // state.
    final JTable table = new SummaryJTable(tableSorter, "SummaryPanel.TABLE_COLUMN_STATES");
    UIUtils.configureTable(table);
    final TableColumnModel columnModel = table.getColumnModel();
    // Column 1 is Resource, the column that holds the Transaction.
    final TableColumn fileColumn = columnModel.getColumn(1);
    fileColumn.setCellRenderer(new TransactionFileNameTableCellRenderer());
    table.setShowVerticalLines(false);
    TableUtils.setupTable(table);
    // The row height is kept at 20 pixels or more.
    table.setRowHeight(Math.max(table.getRowHeight(), 20));
    tableSorter.addMouseListenerToHeaderInTable(table);
    table.addMouseListener(new TransactionDoubleClickListener(table, selector));
    final JScrollPane pane = new JScrollPane(table);
    UIUtils.clearScrollPaneBorder(pane);
    // The pane carries a reference back to this view under a client property.
    pane.putClientProperty("myClientProperty", this);
    this.component = pane;
  }

  @Override
  public final void clear() {
    tableModel.clear();
  }

  @Override
  public final Component getComponent() {
    return component;
  }

  @Override
  public final void setNodes(ModelNode[] nodes) {
    tableModel.view(nodes);
  }

  @Override
  public final String getTitle() {
    return "Summary";
  }

  @Override
  public final boolean isAvailable() {
    return true;
  }

  /**
   * Leaves tableModel and component null; only the selector constructor builds the table.
   */
  public SummaryView() {
  }

  /**
   * Identical references, including two nulls, compare as 0, and a null start sorts before any
   * date, so a null a against a set b gives -1.
   */
  public static int compareStartTimes(final LeafNode a, final LeafNode b) {
    final Date firstDate = a.getStartTime();
    final Date secondDate = b.getStartTime();
    if(firstDate == secondDate)
      return 0;
    if(firstDate == null)
      return -1;
    if(secondDate == null)
      return 1;
    return firstDate.compareTo(secondDate);
  }

  /**
   * True only when a's start is strictly earlier under compareStartTimes.
   */
  private static boolean isStartedBefore(LeafNode a, LeafNode b) {
    final int res = compareStartTimes(a, b);
    return (res < 0);
  }
  
  /**
   * True only when a's start is strictly later, so a non-null start is after a null one.
   */
  private static boolean isStartedAfter(LeafNode a, LeafNode b) {
    return compareStartTimes(a, b) > 0;
  }
}
