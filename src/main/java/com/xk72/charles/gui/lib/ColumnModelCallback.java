/*
 * Single-method callback that is handed a TableColumnModel to act on.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableColumnModel;

public interface ColumnModelCallback {
	void accept(TableColumnModel columnModel);
}
