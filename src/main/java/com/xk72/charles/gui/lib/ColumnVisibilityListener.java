/*
 * Shows or hides a table column as an item is selected or deselected, keeping the visible columns
 * ordered by their model index.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class ColumnVisibilityListener implements ItemListener {
  private TableColumnModel columnModel;
  private TableColumn column;
  private HeaderPopupListener owner;

  ColumnVisibilityListener(HeaderPopupListener owner, TableColumnModel model, TableColumn column) {
    this.columnModel = model;
    this.column = column;
  }

  @Override
  public final void itemStateChanged(ItemEvent event) {
    if(event.getStateChange() == ItemEvent.SELECTED) {
      // addColumn appends at the end, so the loop scans every column except that last one and
      // keeps the position just after the visible column with the highest model index below the
      // target.
      columnModel.addColumn(column);
      int modelIndex = column.getModelIndex();
      int insertIndex = 0;
      int bestModelIndex = -1;
      for(int col = 0; col < columnModel.getColumnCount() - 1; col++) {
        int m;
        TableColumn c = columnModel.getColumn(col);
        if((m = c.getModelIndex()) < modelIndex && m > bestModelIndex) {
          insertIndex = col + 1;
          bestModelIndex = m;
        }
      }
      // insert at insertIndex
      if(insertIndex != columnModel.getColumnCount() - 1) {
        columnModel.moveColumn(columnModel.getColumnCount() - 1, insertIndex);
      }
    } else {
      columnModel.removeColumn(column);
    }
  }

  private int findInsertIndex(int targetModelIndex) {
    int insertIndex = 0;
    int bestModelIndex = -1;
    for(int col = 0; col < columnModel.getColumnCount() - 1; col++) {
      int m;
      TableColumn c = columnModel.getColumn(col);
      if((m = c.getModelIndex()) < targetModelIndex && m > bestModelIndex) {
        insertIndex = col + 1;
        bestModelIndex = m;
      }
    }
    return insertIndex;
  }
}
