/*
 * Listens to one column of a MemoryJTable. While the table's resizingColumns flag is set, each
 * width change is copied into the column's preferred width and reported back through
 * columnResized. Width changes at any other time are ignored.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.TableColumn;

final class ColumnWidthSync implements PropertyChangeListener {
	private MemoryJTable table;
	private TableColumn column;

	ColumnWidthSync(MemoryJTable table, TableColumn column) {
		this.table = table;
		this.column = column;
	}

	public final void propertyChange(PropertyChangeEvent pce) {
		if (table.resizingColumns && pce.getPropertyName().equals("width")) {
			column.setPreferredWidth(column.getWidth());
			table.columnResized(column);
		}
	}
}
