/*
 * Renders Long duration values as right-aligned text through the shared formatter after the base
 * renderer applies the row highlight; any other value shows an empty cell.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Renderer to display a duration
 */
public class DurationTableCellRenderer extends HighlightTableCellRenderer
{
	private final ValueFormatter formatter = new DefaultValueFormatter();

	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		// Called first so the highlight background and default text are set before this text and
		// alignment replace them.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof Long) {
			Long duration = (Long)value;
			setText(formatter.formatDuration(duration));
			setHorizontalAlignment(RIGHT);
		}
		else {
			setText(null);
		}
		return this;
	}
}
