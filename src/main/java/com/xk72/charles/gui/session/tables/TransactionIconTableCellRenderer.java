/*
 * Draws a centered icon for ModelNode cells, chosen by the node's icon name from the mime type
 * registry, with the generic tree icon when no name is found; non-node values get no icon.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.MimeTypeRegistry;
import com.xk72.charles.gui.lib.IconLibrary;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JTable;

/**
 * <code>TransactionIconTableCellRenderer</code> is a table cell renderer that displays transaction icons
 */
public class TransactionIconTableCellRenderer extends HighlightTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
	{
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value instanceof ModelNode) {
			final String mimeType = MimeTypeRegistry.getIconName(((ModelNode)value));
			if (mimeType != null)  {
				setIcon(IconLibrary.getTreeIcon(mimeType, table));
			}
			else {
				setIcon(IconLibrary.getTreeIcon("generic", table));
			}
		}
		else {
			setIcon(null);
		}
		// Text and border are cleared so the cell shows only the icon, even though the base
		// renderer set text from the value.
		setText(null);
		setBorder(null);
		setHorizontalAlignment(CENTER);
		return this;
	}
}
