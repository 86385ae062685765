/*
 * Table model that also supplies each column's initial position and a full display name for a
 * column index.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

public interface ColumnLayoutSource extends TableModel
{
  int[] getInitialPositions();
  String getColumnFullName(int column);
}
