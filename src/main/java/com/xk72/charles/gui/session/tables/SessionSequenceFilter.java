/*
 * Filters session rows by testing the text each column would display rather than raw model values.
 * For every column in the column model it fetches the model value, renders it with the column's
 * renderer or the table's default for that class, and tests the label text; the first accepted
 * text matches the row, and a cell whose renderer leaves the text null never matches.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.NavigatorFilter;
import com.xk72.charles.gui.navigator.NavigatorTableBase;
import com.xk72.charles.gui.navigator.TableNavigatorModel;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class SessionSequenceFilter extends NavigatorTableBase
{
	public SessionSequenceFilter(TableNavigatorModel<ModelNode> model)
	{
		super(model, ModelNode.class);
	}

	private <S> boolean matchesAnyColumn(NavigatorFilter<S> filter, S value, ModelNode node)
	{
		for (final Enumeration e = table.getColumnModel().getColumns(); e.hasMoreElements();) {
			final TableColumn column = (TableColumn)e.nextElement();
			// Casts the model to SessionSequenceTableModel, so the table must use one; the model
			// index is used because view order can differ.
			final Object cellValue = ((SessionSequenceTableModel)table.getModel()).getValueAt(column.getModelIndex(), node);
			TableCellRenderer cellRenderer = column.getCellRenderer();
			if (cellRenderer == null) {
				cellRenderer = table.getDefaultRenderer(table.getModel().getColumnClass(column.getModelIndex()));
			}
			final Component c = cellRenderer.getTableCellRendererComponent(table, cellValue, false, false, -1, -1);
			if (c instanceof JLabel) {
				final String text = ((JLabel)c).getText();
				if (text != null) {
					if (filter.accept(value, text)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected final boolean matches(NavigatorFilter filter, Object value, Object item)
	{
		return matchesAnyColumn(filter, value, ((ModelNode)item));
	}
}
