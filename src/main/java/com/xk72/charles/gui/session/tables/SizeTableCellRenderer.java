/*
 * Renders ByteSize cells as right-aligned text from the shared formatter's formatSize over the row
 * highlight from the base renderer; cells holding anything else are left blank.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.Component;

import javax.swing.JTable;

/**
 * ByteSize cell renderer
 */
public class SizeTableCellRenderer extends HighlightTableCellRenderer
{
	private final ValueFormatter formatter = new DefaultValueFormatter();

	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof ByteSize) {
			ByteSize size = (ByteSize)value;
			// Text and alignment are set after the base call so they replace the text it derived
			// from the raw value.
			setText(formatter.formatSize(size.getBytes()));
			setHorizontalAlignment(RIGHT);
		}
		else {
			setText(null);
		}
		return this;
	}
}
