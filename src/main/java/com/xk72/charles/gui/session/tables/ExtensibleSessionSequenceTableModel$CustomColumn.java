package com.xk72.charles.gui.session.tables;

import com.xk72.charles.model.Transaction;

/**
 * A user-added sequence column: the value of the header named by the parameter.
 */
public class ExtensibleSessionSequenceTableModel$CustomColumn
{
	private ExtensibleSessionSequenceTableModel$ColumnType type;
	private String parameter;

	public void setType(ExtensibleSessionSequenceTableModel$ColumnType type)
	{
		this.type = type;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	/**
	 * The column header shows the header name the column reads.
	 */
	public String getName()
	{
		// The column title is the header name, so it is null until setParameter is called.
		return parameter;
	}

	public Object getValue(Transaction transaction)
	{
		// type must be set first, or this throws NullPointerException.
		return type.getValue(transaction, parameter);
	}
}
