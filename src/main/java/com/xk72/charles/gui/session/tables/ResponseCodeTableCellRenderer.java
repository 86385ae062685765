/*
 * Renders response code cells through the highlight renderer, then sets left alignment so codes
 * line up at the start of the cell.
 */
package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Response code column renderer; left aligned
 */
public class ResponseCodeTableCellRenderer extends HighlightTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setHorizontalAlignment(LEFT);
		return this;
	}
}
