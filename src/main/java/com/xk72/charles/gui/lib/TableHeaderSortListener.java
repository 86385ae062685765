/*
 * Sorts the table by the header column clicked once. A repeat click on the same column flips the
 * sort direction; a click on a different column sorts ascending. The click's x position is mapped
 * to a view column, then to a model index, before sorting.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

final class TableHeaderSortListener extends MouseAdapter
{
  private int lastColumn;
  private boolean ascending;
  private JTable table;
  private TableSorter sorter;
  private TableSorter altSorter;

  TableHeaderSortListener(TableSorter altSorter, JTable table, TableSorter sorter)
  {
    this.table = table;
    this.sorter = sorter;
  }

  public final void mouseClicked(MouseEvent e)
  {
    TableColumnModel columnModel = table.getColumnModel();
    int column = columnModel.getColumnIndexAtX(e.getX());
    column = table.convertColumnIndexToModel(column);

    // Double clicks are ignored, as are clicks outside any column, which map to -1.
    if (e.getClickCount() == 1 && column != -1)
    {
      boolean myAscending;
      // lastColumn starts at 0 and ascending at false, so the first click on model column 0 also
      // sorts ascending.
      if (column == lastColumn)
        myAscending = !ascending;
      else
        myAscending = true;

      lastColumn = column;
      ascending = myAscending;

      sorter.sortByColumn(column, myAscending);
    }
  }
}
