/*
 * Focuses the settings table and selects the rows just inserted whenever its model reports an
 * insert; updates and deletes are ignored.
 */
package com.xk72.charles.gui.lib;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

final class InsertSelectionListener implements TableModelListener {
	private SettingsTableEditor tableView;

	InsertSelectionListener(SettingsTableEditor tableView) {
		super();
		this.tableView = tableView;
	}

	public final void tableChanged(TableModelEvent event) {
		if (event.getType() == TableModelEvent.INSERT) {
			this.tableView.table.grabFocus();
			this.tableView.table.getSelectionModel().setSelectionInterval(event.getFirstRow(), event.getLastRow());
		}
	}
}
