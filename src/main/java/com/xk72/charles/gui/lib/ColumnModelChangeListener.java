/*
 * Callback that restores the table's saved column states whenever it is handed a column model
 * other than the one the table currently uses.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableColumnModel;

final class ColumnModelChangeListener implements ColumnModelCallback
{
  private MemoryJTable table;

  ColumnModelChangeListener(MemoryJTable table)
  {
    this.table = table;
  }

  public final void accept(TableColumnModel columnModel)
  {
    if (columnModel != table.getColumnModel())
    {
      table.restoreColumnStates(table.columnStates);
    }
  }
}
