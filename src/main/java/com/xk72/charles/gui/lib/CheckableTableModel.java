/*
 * Wraps another editable table model and puts a Boolean checkbox column in front of its columns,
 * which reads and writes each row's enabled flag. Every column index above zero is shifted down by
 * one and passed to the delegate. Row operations and listener registration go straight through, so
 * listeners see the delegate's events. Column zero and toggleAll cast rows to EnableableItem, so
 * rows must be of that type.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.lib.EnableableItem;

import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public final class CheckableTableModel<T> implements EditableTableModel<T> {
	private final EditableTableModel<T> delegate;

	public CheckableTableModel(EditableTableModel<T> delegate) {
		this.delegate = delegate;
	}

	public final void addTableModelListener(TableModelListener listener) {
		delegate.addTableModelListener(listener);
	}

	public final Class<?> getColumnClass(int columnIndex) {
		// View column 0 is the added checkbox, and the delegate's column 0 appears as view column
		// 1.
		if (columnIndex == 0) {
			return Boolean.class;
		}

		return delegate.getColumnClass(columnIndex - 1);
	}

	public final int getColumnCount() {
		return 1 + delegate.getColumnCount();
	}

	public final String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return "";
		}

		return delegate.getColumnName(columnIndex - 1);
	}

	public final Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			EnableableItem item = (EnableableItem) this.getRowAt(rowIndex);

			// A null row shows as unchecked instead of failing.
			if (item != null) {
				if (item.isEnabled()) {
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			} else {
				return Boolean.FALSE;
			}
		}

		return delegate.getValueAt(rowIndex, columnIndex - 1);
	}

	public final boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			return true;
		}

		return delegate.isCellEditable(rowIndex, columnIndex - 1);
	}

	public final void removeTableModelListener(TableModelListener l) {
		delegate.removeTableModelListener(l);
	}

	public final void setValueAt(Object value, int rowIndex, int columnIndex) {
		if (columnIndex == 0) {
			EnableableItem item = (EnableableItem) this.getRowAt(rowIndex);

			if (item != null) {
				// The new value is unboxed from a Boolean, which matches the Boolean class
				// reported for this column, and no table event is fired here.
				item.setEnabled((Boolean) value);

				// Only a Dirtyable delegate is marked as changed.
				if (delegate instanceof Dirtyable) {
					((Dirtyable) delegate).setDirty();
				}
			}
			return;
		}

		delegate.setValueAt(value, rowIndex, columnIndex - 1);
	}

	public final int getRowCount() {
		return delegate.getRowCount();
	}

	public final int addRow(T row) {
		return delegate.addRow(row);
	}

	public final T getRowAt(int row) {
		return delegate.getRowAt(row);
	}

	public final List<T> getRows() {
		return delegate.getRows();
	}

	public final void setRows(List<T> rows) {
		delegate.setRows(rows);
	}

	public final int[] moveRows(int[] rows, int targetRow) {
		return delegate.moveRows(rows, targetRow);
	}

	public final T newRow() {
		return delegate.newRow();
	}

	public final boolean isRemovable(int row) {
		return delegate.isRemovable(row);
	}

	public final void removeRows(int[] rows, int[] modelRows) {
		delegate.removeRows(rows, modelRows);
	}

	public final void setRowAt(int row, T value) {
		delegate.setRowAt(row, value);
	}

	/**
	 * If every row is enabled, all rows are disabled; otherwise all are enabled. For example on,
	 * off, on becomes on, on, on, and on, on becomes off, off.
	 */
	public final void toggleAll() {
		boolean isAllSelected = true;

		int rows = this.getRowCount();
		for (int i = 0; i < rows; i++) {
			EnableableItem item = (EnableableItem) this.getRowAt(i);
			if (!item.isEnabled()) {
				isAllSelected = false;
				break;
			}
		}

		for (int i = 0; i < rows; i++) {
			EnableableItem item = (EnableableItem) this.getRowAt(i);
			item.setEnabled(!isAllSelected);
		}

		// Only an AbstractTableModel delegate fires a data-changed event to refresh its views.
		if (delegate instanceof AbstractTableModel) {
			((AbstractTableModel) delegate).fireTableDataChanged();
		}
	}
}
