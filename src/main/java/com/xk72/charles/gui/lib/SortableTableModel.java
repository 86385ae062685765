/*
 * A table model that also reports a count of footer rows.
 */
package com.xk72.charles.gui.lib;

import javax.swing.table.TableModel;

public interface SortableTableModel extends TableModel
{
	public int getFooterRows();
}
