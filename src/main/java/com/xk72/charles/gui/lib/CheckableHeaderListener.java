package com.xk72.charles.gui.lib;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A press on the checkbox column's header toggles every row on or off.
 */
final class CheckableHeaderListener extends MouseAdapter {
	private SettingsTableEditor tableView;
	private EditableTableModel model;

	CheckableHeaderListener(SettingsTableEditor tableView, EditableTableModel tableModel) {
		super();
		this.tableView = tableView;
		this.model = tableModel;
	}

	/**
	 * The model must be a CheckableTableModel, or the cast in the toggle throws
	 * ClassCastException.
	 */
	public final void mousePressed(MouseEvent event) {
		Point p = new Point(event.getX(), event.getY());

		int column = this.tableView.table.columnAtPoint(p);

		// If we clicked outside the table columns, then ignore it.
		if (column == -1) {
			return;
		}

		// Compared as a model index so the toggle still finds the checkbox column after columns
		// are reordered.
		column = this.tableView.table.convertColumnIndexToModel(column);

		// toggle all rows when the first (checkbox) column is clicked.
		if (column == 0) {
			((CheckableTableModel) this.model).toggleAll();
		}
	}
}
