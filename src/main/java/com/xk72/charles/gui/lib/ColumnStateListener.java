/*
 * Keeps the table's saved column state in step with the live column model as columns are added,
 * moved or removed. The state holds a view position and a size for each model index. Each handler
 * returns at once while the table's changingColumns flag is set, so changes the table makes itself
 * are not recorded. If the state is uninitialised, or its length differs from the table's column
 * list, it is rebuilt from the table through init instead of being patched. Every handler that
 * records a change ends by firing a state change with the current column model; add and remove
 * also reapply column widths first.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class ColumnStateListener implements TableColumnModelListener
{
  private MemoryJTable table;
  
  ColumnStateListener(MemoryJTable table)
  {
    this.table = table;
  }
  
  public final void columnAdded(TableColumnModelEvent e) 
  {
    if (table.changingColumns)
      return;

    // getToIndex is the view index where the column was inserted; its model index keys the state
    // arrays.
    TableColumn column = table.getColumnModel().getColumn(e.getToIndex());
    int modelIndex = column.getModelIndex();

    // On first use, or when the saved state has another column count, the state is built from the
    // table. The new column's size is then zeroed so that a width is computed below.
    if (!table.columnStates.isInitialised() || table.columnStates.positions.length != table.columns.length)		
    {
      table.columnStates.init(table);
      table.columnStates.sizes[modelIndex] = 0;
    }
    else
    {
      // Every column at or after the insertion point shifts right by one. For example, inserting
      // at view index 2 turns positions 2 and 3 into 3 and 4, and the new column then takes
      // position 2.
      for (int i = 0; i < table.columnStates.positions.length; i++)
      {
        if (table.columnStates.positions[i] >= e.getToIndex())
          table.columnStates.positions[i]++;
      }

      table.columnStates.positions[modelIndex] = e.getToIndex();
    }

    // A size of zero means no width is known yet. Fixed-width columns take the table's default
    // width for that view index; the rest get an integer share of the table width, so a 601-pixel
    // table with 4 columns gives 150.
    if (table.columnStates.sizes[modelIndex] == 0)			
    {
      boolean explicitWidth = table.fixedWidthColumns != null && modelIndex < table.fixedWidthColumns.length && table.fixedWidthColumns[modelIndex];
      double widthInit;
      if (explicitWidth)
      {
        widthInit = table.getDefaultWidth(e.getToIndex());
      }
      else
      {
        widthInit = table.getWidth() / table.getColumnModel().getColumnCount();
      }

      table.columnStates.sizes[modelIndex] = widthInit;
    }

    table.updateColumnWidths(table.fixedWidthColumns, table.columnStates.sizes);	      
    table.columnStates.fireStateChange(table.getColumnModel());
  }

  public final void columnMarginChanged(ChangeEvent e)
  {
  }

  public final void columnMoved(TableColumnModelEvent e) 
  {		
    if (table.changingColumns)
      return;

    // A move that leaves the column at the same index changes no position, so nothing is recorded
    // or fired.
    if (e.getFromIndex() == e.getToIndex())
      return;

    if (!table.columnStates.isInitialised() || table.columnStates.positions.length != table.columns.length)								
    {
      table.columnStates.init(table);
    }
    else
    {
      // Positions are rebuilt rather than shifted: every entry is cleared to -1, then each visible
      // column writes its view index under its model index. Columns not in the view stay -1.
      for (int i = 0; i < table.columnStates.positions.length; i++)		
        table.columnStates.positions[i] = -1;

      for (int i = 0; i < table.getColumnCount(); i++)
      {
        TableColumn tableColumn = table.getColumnModel().getColumn(i);
        table.columnStates.positions[tableColumn.getModelIndex()] = i;
      }
    }

    table.columnStates.fireStateChange(table.getColumnModel());
  }
	
  /**
   * Matches by identity, not by equals, against the columns currently in the model.
   */
  private boolean containsColumn(TableColumn draggedColumn) 
  {
    TableColumnModel model = table.getColumnModel();
    for (int i = 0; i < model.getColumnCount(); i++)
    {
      if (model.getColumn(i) == draggedColumn)
        return true;
    }
    return false;
  }

  public final void columnRemoved(TableColumnModelEvent e) 
  {		
    if (table.changingColumns)
      return;

    // If the column being dragged in the header is no longer in the model, the header's drag
    // reference is cleared so it points at no column outside the model.
    if (table.getTableHeader().getDraggedColumn() != null)
    {
      if (!containsColumn(table.getTableHeader().getDraggedColumn()))
        table.getTableHeader().setDraggedColumn(null);
    }

    if (!table.columnStates.isInitialised() || table.columnStates.positions.length != table.columns.length)
    {
      table.columnStates.init(table);
    } 
    else
    {
      // The removed view index becomes -1 and later indices shift left. For example, removing view
      // index 1 from positions {0,1,2} gives {0,-1,1}.
      for (int i = 0; i < table.columnStates.positions.length; i++)
      {
        if (table.columnStates.positions[i] == e.getFromIndex())
          table.columnStates.positions[i] = -1;
        else if (table.columnStates.positions[i] > e.getFromIndex())
          table.columnStates.positions[i]--;
      }
    }

    table.updateColumnWidths(table.fixedWidthColumns, table.columnStates.sizes);
    table.columnStates.fireStateChange(table.getColumnModel());
  }

  public final void columnSelectionChanged(ListSelectionEvent e)
  {
  }
}
