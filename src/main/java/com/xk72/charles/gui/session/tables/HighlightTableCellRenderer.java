package com.xk72.charles.gui.session.tables;

import com.xk72.charles.model.ModelNode;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that displays the cell's backgrounds according
 * to the value returned from the color property in the underlying data
 * model
 */
public class HighlightTableCellRenderer extends DefaultTableCellRenderer.UIResource
{
	/**
	 * Reads the row's ModelNode through the -1 column convention and paints its highlight color,
	 * or the default when none is set.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		try {
			final Object node = table.getValueAt(row, -1);
			final Color color = (node != null && node instanceof ModelNode ? (Color)((ModelNode)node).getProperty("HighlightManager.Color") : null);
			setBackground(color);
		}
		catch (IndexOutOfBoundsException e) {
			setBackground(null);
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
