/*
 * Item source for table-based navigators that also supplies a table model, its row sorter and an
 * item's index.
 */
package com.xk72.charles.gui.navigator;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;

public interface TableNavigatorModel<T> extends ItemSource<T>
{
    TableModel getTableModel();

    RowSorter<? extends TableModel> getRowSorter();

    int indexOf(T item);
}
