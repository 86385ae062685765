/*
 * Table model showing a list of session nodes as rows and each TransactionField constant as a
 * column, with the column index equal to the constant's ordinal. Cell reads, edits and editability
 * are delegated to the field for the row's node. The node list is held by reference, so whoever
 * changes it must fire the matching table events.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.ColumnLayoutSource;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSourced;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SessionSequenceTableModel extends AbstractTableModel implements ColumnLayoutSource
{
	private static final TransactionField[] FIELDS = TransactionField.values();
	/**
	 * Default display order: the ten listed fields take positions 0 to 9 and every other field
	 * gets -1.
	 */
	private static final int[] initialPositions = new int[FIELDS.length];

	static {
		for (int i = 0; i < FIELDS.length; i++) {
			switch (FIELDS[i]) {
				case ICON: initialPositions[i] = 0; break;
				case HTTP_STATUS: initialPositions[i] = 1; break;
				case HTTP_METHOD: initialPositions[i] = 2; break;
				case HOST: initialPositions[i] = 3; break;
				case PATH: initialPositions[i] = 4; break;
				case REQUEST_TIME: initialPositions[i] = 5; break;
				case DURATION: initialPositions[i] = 6; break;
				case TOTAL_SIZE: initialPositions[i] = 7; break;
				case STATUS: initialPositions[i] = 8; break;
				case INFO: initialPositions[i] = 9; break;
				default: initialPositions[i] = -1;
			}
		}
	}

	private final List<ModelNode> modelNodes;

	SessionSequenceTableModel(List<ModelNode> modelNodes)
	{
		this.modelNodes = modelNodes;
	}

	public Class<?> getColumnClass(int column)
	{
		return FIELDS[column].getType();
	}

	public boolean isCellEditable(int row, int column)
	{
		final ModelNode node = modelNodes.get(row);
		return FIELDS[column].isEditable(node);
	}

	public void setValueAt(Object value, int row, int column)
	{
		final ModelNode node = modelNodes.get(row);
		FIELDS[column].setValue(value, node);
	}

	public String getColumnName(int column)
	{
		return FIELDS[column].getName();
	}

	public String getColumnFullName(int column)
	{
		return FIELDS[column].getFullName();
	}

	public int getColumnCount()
	{
		return FIELDS.length;
	}

	public int getRowCount()
	{
		return modelNodes.size();
	}

	public Object getValueAt(int row, int column)
	{
		final ModelNode node = modelNodes.get(row);
		return getValueAt(column, node);
	}

	public Object getValueAt(int column, ModelNode node)
	{
		// Column -1 returns the node itself, which lets the highlight renderer reach the row's
		// ModelNode through the table.
		if (column == -1) {
			return node;
		}

		final TransactionField field = FIELDS[column];
		// Decorated nodes are read through their source transaction, plain Transactions are read
		// directly, and any other node type raises IllegalArgumentException.
		if (node instanceof TransactionSourced) {
			return field.getDecoratedTransactionValue(((TransactionSourced)node));
		}
		else if (node instanceof Transaction) {
			return field.get((Transaction)node);
		}
		throw new IllegalArgumentException("ModelNode is not acceptable");
	}

	public int[] getInitialPositions()
	{
		return initialPositions;
	}
}
