/*
 * Extends the sequence table model with user-defined columns appended after the fixed transaction
 * fields. The column list is kept in the user-interface configuration under one key, stored there
 * on first use and read back from there afterwards. Column indices at or past baseColumnCount
 * address that list at offset column minus baseColumnCount, while lower indices go to the base
 * model. Adding or removing a column fires a structure change so the table rebuilds its columns.
 */
package com.xk72.charles.gui.session.tables;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSourced;

import java.util.Arrays;
import java.util.List;

/**
 * Adds the ability for custom columns to a sequence model
 */
public class ExtensibleSessionSequenceTableModel extends SessionSequenceTableModel
{
	private static final String CUSTOM_COLUMNS_KEY = "ExtensibleSessionSequenceTableModel.CUSTOM_COLUMNS";

	private final CustomColumns config;
	private final int baseColumnCount;

	public ExtensibleSessionSequenceTableModel(List<ModelNode> modelNodes)
	{
		super(modelNodes);
		CustomColumns columns = (CustomColumns)CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().
				getProperty(CUSTOM_COLUMNS_KEY, CustomColumns.class);
		if (columns == null) {
			columns = new CustomColumns();
			CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setProperty(CUSTOM_COLUMNS_KEY, columns);
		}
		this.config = columns;
		// Read through super so it counts only the fixed fields, never the custom ones.
		this.baseColumnCount = super.getColumnCount();
	}

	public int getBaseColumnCount()
	{
		return baseColumnCount;
	}

	public void addColumn(ExtensibleSessionSequenceTableModel$CustomColumn column)
	{
		config.getColumns().add(column);
		fireTableStructureChanged();
	}

	public void removeColumn(int column)
	{
		// Takes a table model column index, not a list index; with 12 base columns, column 13
		// removes the second custom column.
		config.getColumns().remove(column - baseColumnCount);
		fireTableStructureChanged();
	}

	public int getColumnCount()
	{
		return super.getColumnCount() + config.getColumns().size();
	}

	public int[] getInitialPositions()
	{
		int[] initialPositions = super.getInitialPositions();
		// Copies the base positions and fills the extra slots one past the highest base position;
		// with base positions 0 to 9 and two custom columns, those get 10 and 11.
		int[] retVal = Arrays.copyOf(initialPositions, initialPositions.length + config.getColumns().size());
		int max = -1;
		for (int i = 0; i < initialPositions.length; i++) {
			if (initialPositions[i] > max) {
				max = initialPositions[i];
			}
		}
		for (int i = initialPositions.length; i < retVal.length; i++) {
			retVal[i] = ++max;
		}
		return retVal;
	}

	public Class<?> getColumnClass(int column)
	{
		if (column >= baseColumnCount) {
			return String.class;
		}
		else {
			return super.getColumnClass(column);
		}
	}

	public boolean isCellEditable(int row, int column)
	{
		if (column >= baseColumnCount) {
			return false;
		}
		else {
			return super.isCellEditable(row, column);
		}
	}

	private ExtensibleSessionSequenceTableModel$CustomColumn getCustomColumn(int column)
	{
		return config.getColumns().get(column - baseColumnCount);
	}

	public String getColumnName(int column)
	{
		if (column >= baseColumnCount) {
			return getCustomColumn(column).getName();
		}
		else {
			return super.getColumnName(column);
		}
	}

	public String getColumnFullName(int column)
	{
		if (column >= baseColumnCount) {
			return getCustomColumn(column).getName();
		}
		else
		{
			return super.getColumnFullName(column);
		}
	}

	public Object getValueAt(int column, ModelNode node)
	{
		if (column >= baseColumnCount) {
			if (node instanceof TransactionSourced) {
				return getCustomColumn(column).getValue(((TransactionSourced)node).getSource());
			}
			else if (node instanceof Transaction) {
				return getCustomColumn(column).getValue((Transaction)node);
			}
		}

		return super.getValueAt(column, node);
	}
}
