/*
 * Renders Date cells as right-aligned formatted text over the highlight background set by the base
 * renderer, and keeps the last Date drawn so the tooltip can show a longer form of it.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;

/**
 * Date / time table renderer; long time formatting with tooltip
 */
public class DateTimeTableCellRenderer extends HighlightTableCellRenderer
{
	private final ValueFormatter formatter = new DefaultValueFormatter();

	private Date currentValue;

	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof Date) {
			setText(formatter.formatDate(((Date)value)));
			setHorizontalAlignment(RIGHT);
			currentValue = (Date)value;
		}
		else {
			setText(null);
		}
		return this;
	}

	public String getToolTipText(MouseEvent event)
	{
		// The tooltip formats currentValue, the Date this renderer last drew, and is null until a
		// Date has been rendered.
		return currentValue != null ? formatter.formatDateTooltip(currentValue) : null;
	}
}
