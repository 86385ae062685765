/*
 * A summary table that sizes its columns on layout and uses a transaction's text as the tooltip
 * over any cell whose model value is a Transaction.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

public class SummaryJTable extends MemoryJTable {

  public SummaryJTable(TableModel model, String stateName) {
    super(model, stateName);
  }

  @Override
  protected void layoutColumns() {
    TableUtils.growColumns(this, columnIndexes, 5);
    TableUtils.distributeWidthsFairly(this, columnWidths, columnRatios);
  }

  /**
   * These indexes cover all eight SummaryTableModel columns, from # through Time.
   */
  private static final int[] columnIndexes = {0, 1, 2, 3, 4, 5, 6, 7};
  private static final int [] columnWidths = {1, 2, 4};
  private static final float[] columnRatios = {0.5F, 0.3F, 0.2F};

  @Override
  public String getToolTipText(MouseEvent event) {
    final Point point = event.getPoint();
    final int rowIndex = rowAtPoint(point);
    // The column is converted to a model index, but the row is passed as the view row.
    final int columnIndex = convertColumnIndexToModel(columnAtPoint(point));

    final TableModel model = getModel();
    final Object value = model.getValueAt(rowIndex, columnIndex);
    // Only the Resource column of data rows returns a Transaction, so footer rows and other
    // columns show no tooltip.
    if(value instanceof Transaction)
      return value.toString();
    return null;
  }
}
