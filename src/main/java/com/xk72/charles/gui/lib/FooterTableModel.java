/*
 * Supplies, by row and column index, cell values and column classes to use for comparison.
 */
package com.xk72.charles.gui.lib;

public interface FooterTableModel {
  Object getComparableValueAt(int row, int col);

  Class<?> getComparableColumnClass(int col);
}
