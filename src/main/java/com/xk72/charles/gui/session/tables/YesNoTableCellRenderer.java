/*
 * Renders Boolean cells as Yes or No over the row highlight, and leaves any other value, including
 * null, blank.
 */
package com.xk72.charles.gui.session.tables;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Displays a Yes or No instead of a true/false
 */
public class YesNoTableCellRenderer extends HighlightTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof Boolean) {
			final Boolean val = (Boolean)value;
			setText(val ? "Yes" : "No");
		}
		else {
			setText(null);
		}
		return this;
	}
}
