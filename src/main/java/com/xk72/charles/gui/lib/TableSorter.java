/*
 * Shows the wrapped model's rows through an index array, so sorting reorders the view while the
 * model's own rows stay put. sortByColumn sets one sort column and direction, and sort merge-sorts
 * the indexes with shuttlesort, using compare and compareRowsByColumn. A table-changed event then
 * tells listeners. Any change reported by the model resets the indexes to identity in
 * tableChanged, so the order is lost until the next sort. Trailing footer rows of a
 * SortableTableModel are left out of the sort and keep their places at the end.
 */
package com.xk72.charles.gui.lib;

import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class TableSorter extends TableMap {
  private static final Logger LOG = Logger.getLogger("com.xk72.charles.gui.lib.TableSorter");

  private int indexes[];
  private final Vector<Integer> sortingColumns = new Vector<Integer>();
  private boolean ascending = true;
  private int compares;

  public TableSorter() {
    indexes = new int[0]; // for consistency
  }


  public TableSorter(TableModel model) {
    setModel(model);
  }


  public void setModel(TableModel model) {
    super.setModel(model);
    reallocateIndexes();
  }


  /**
   * Values and class come from FooterTableModel's comparable accessors when the model is one, and
   * from the plain model otherwise. Every branch returns exactly -1, 0 or 1, so n2sort's == -1
   * test sees every "less than" result.
   */
  public int compareRowsByColumn(int row1, int row2, int column) {
    Class type;
    Object val1;
    Object val2;
    if (model instanceof FooterTableModel) {
      val1 = ((FooterTableModel)model).getComparableValueAt(row1, column);
      val2 = ((FooterTableModel)model).getComparableValueAt(row2, column);
      type = ((FooterTableModel)model).getComparableColumnClass(column);
    }
    else {
      val1 = model.getValueAt(row1, column);
      val2 = model.getValueAt(row2, column);
      type = model.getColumnClass(column);
    }

    // Check for nulls.
    // If both values are null, return 0.
    if (val1 == null && val2 == null) {
      return 0;
    } else if (val1 == null) {
      return -1; // Define null less than everything.
    } else if (val2 == null) {
      return 1;
    }

    // Integer, Long or Double columns qualify because their direct superclass is Number. A column
    // class of Number itself does not, and falls through to the toString comparison.
    if (type.getSuperclass() == Number.class) {
      double n1 = ((Number)val1).doubleValue();
      double n2 = ((Number)val2).doubleValue();
      if (n1 < n2)
        return -1;
      else if (n1 > n2)
        return 1;
      else
        return 0;
    }

    else if (type == java.util.Date.class) {
      long l1 = ((java.util.Date)val1).getTime();
      long l2 = ((java.util.Date)val2).getTime();
      if (l1 < l2)
        return -1;
      else if (l1 > l2)
        return 1;
      else
        return 0;
    }

    else if (type == String.class) {
      String s1 = (String)val1;
      String s2 = (String)val2;

      // The leading number decides first: "10 KB" vs "9 KB" compares 10 with 9 and returns 1,
      // where plain compareTo would put "10 KB" first. Equal numbers, or a string with no numeric
      // prefix, fall back to compareTo.
      int result = compareNumericStrings(s1, s2);
      if (result == 0) result = s1.compareTo(s2);
      if (result < 0)
        return -1;
      else if (result > 0)
        return 1;
      else
        return 0;
    }

    else if (type == Boolean.class) {
      boolean b1 = ((Boolean)val1).booleanValue();
      boolean b2 = ((Boolean)val2).booleanValue();
      if (b1 == b2)
        return 0;
      else if (b1 == true) // Define false < true
        return 1;
      else
        return -1;
      }

      else {
      int result;
      result = val1.toString().compareTo(val2.toString());
      if (result < 0)
        return -1;
      else if (result > 0)
        return 1;
      else
        return 0;
      }
    }

  private int compareNumericStrings(String s1, String s2) {
    Double n1 = parseLeadingNumber(s1);
    Double n2 = parseLeadingNumber(s2);
    if (n1 == null || n2 == null) return 0;
    return n1.compareTo(n2);
  }

  /**
   * Tries the longest prefix first and shortens it one character at a time, so "12.5 ms" yields
   * 12.5. A string with no parsable prefix costs one failed parse per character and returns null.
   */
  private static Double parseLeadingNumber(String s) {
    int length = s.length();
    for (int j = length; j > 0; j--) {
      try {
        return Double.parseDouble(s.substring(0, j));
      } catch (NumberFormatException e) {
        // try a shorter prefix
      }
    }
    return null;
  }

  /**
   * Later sort columns only break ties left by earlier ones; descending order just negates the
   * first nonzero result. compares counts the calls for the log in sort.
   */
  public int compare(int modelRow1, int modelRow2) {
    compares++;
    for (int level = 0; level < sortingColumns.size(); level++) {
      Integer column = sortingColumns.elementAt(level);
      int result = compareRowsByColumn(modelRow1, modelRow2, column.intValue());
      if (result != 0)
        return ascending ? result : -result;
    }
    return 0;
  }


  public void reallocateIndexes() {
    int rowCount = model.getRowCount();

    // Set up a new array of indexes with the right number of 
    // elements
    // for the new data model.
    indexes = new int[rowCount];

    // Initialize with the identity mapping.
    for (int row = 0; row < rowCount; row++) {
      indexes[row] = row;
    }
  }


  public void tableChanged(TableModelEvent e) {
    if (LOG.isLoggable(Level.FINER)) LOG.finer("Sorter: tableChanged");
    reallocateIndexes();

    super.tableChanged(e);
  }


  public void checkModel() {
    if (indexes.length != model.getRowCount()) {
      if (LOG.isLoggable(Level.WARNING)) {
        LOG.warning("Sorter not informed of a change in model.");
      }
    }
  }


  /**
   * Footer rows are cut off the end of the range: with 10 rows and 2 footers only positions 0 to 7
   * are sorted. The clone supplies the second array shuttlesort needs, and the result lands in
   * indexes.
   */
  public void sort(Object sender) {
    checkModel();

    compares = 0;

    int itemCount = indexes.length;
    if (model instanceof SortableTableModel) itemCount -= ((SortableTableModel)model).getFooterRows();

    shuttlesort((int[])indexes.clone(), indexes, 0, itemCount);
    if (LOG.isLoggable(Level.FINER)) LOG.finer("Compares: " + compares);
  }


  public void n2sort() {
    for (int i = 0; i < getRowCount(); i++) {
      for (int j = i + 1; j < getRowCount(); j++) {
        if (compare(indexes[i], indexes[j]) == -1) {
          swap(i, j);
        }
      }
    }
  }


  // Stable merge sort that shuttles the values between the two arrays.
  public void shuttlesort(int from[], int to[], int low, int high) {
    if (high - low < 2) {
      return;
    }
    // Each recursive call swaps the roles of the two arrays, so both sorted halves end up in from
    // and are merged into to. This needs from and to to hold the same values on entry, which is
    // why sort passes a clone. E.g. low=0, high=5 gives halves [0,2) and [2,5).
    int middle = (low + high) / 2;
    shuttlesort(to, from, low, middle);
    shuttlesort(to, from, middle, high);

    int p = low;
    int q = middle;

    /* Short-cut: if the two halves are already in order, the
    sub-array is copied instead of merged. It is skipped when the
    number of elements is three or less. */

    if (high - low >= 4 && compare(from[middle - 1], from[middle]) <= 0) {
      for (int i = low; i < high; i++) {
        to[i] = from[i];
      }
      return;
    }

    // A normal merge.

    for (int i = low; i < high; i++) {
      // Ties take the left element first, which keeps equal rows in their earlier order.
      if (q >= high || (p < middle && compare(from[p], from[q]) <= 0)) {
        to[i] = from[p++];
      }
      else {
        to[i] = from[q++];
      }
    }
  }


  public void swap(int i, int j) {
    int tmp = indexes[i];
    indexes[i] = indexes[j];
    indexes[j] = tmp;
  }

  // The mapping only affects the contents of the data rows.
  // Pass all requests to these rows through the mapping array: "indexes".


  public Object getValueAt(int row, int column) {
    if (row < 0)
      return null;
    checkModel();

    // A row past the index array, as when the model grew without reporting it, yields null rather
    // than an exception; checkModel has already logged the mismatch.
    if (row < indexes.length)
      return model.getValueAt(indexes[row], column);
    else
      return null;
  }


  public void setValueAt(Object aValue, int row, int column) {
    checkModel();

    if (row < indexes.length)
      (model).setValueAt(aValue, indexes[row], column);
    }


  public void sortByColumn(int column) {
    sortByColumn(column, true);
    }


  public void sortByColumn(int column, boolean ascending) {
    this.ascending = ascending;
    sortingColumns.removeAllElements();
    sortingColumns.addElement(column);
    sort(this);
    // Fires through the superclass directly, because this class's tableChanged would reset indexes
    // to identity and discard the sort just made.
    super.tableChanged(new TableModelEvent(this));
    }

  public void addMouseListenerToHeaderInTable(JTable table) {
    final TableSorter sorter = this;
    table.setColumnSelectionAllowed(false);
    TableHeaderSortListener listMouseListener = new TableHeaderSortListener(this, table, sorter);
    JTableHeader th = table.getTableHeader();
    th.addMouseListener(listMouseListener);
    }
}
