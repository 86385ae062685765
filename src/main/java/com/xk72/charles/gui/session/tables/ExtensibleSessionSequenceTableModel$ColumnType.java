package com.xk72.charles.gui.session.tables;

import com.xk72.proxy.Fields;
import com.xk72.charles.model.Transaction;

/**
 * The kinds of custom sequence column: the value of a named request or response header.
 */
public enum ExtensibleSessionSequenceTableModel$ColumnType
{
	REQUEST_HEADER("Request Header")
	{
		// The request header, or null when there is none.
		Fields getFields(Transaction transaction)
		{
			return transaction.getRequestHeader();
		}
	},
	RESPONSE_HEADER("Response Header")
	{
		// The response header, or null when there is no response yet.
		Fields getFields(Transaction transaction)
		{
			return transaction.getResponseHeader();
		}
	};

	private final String name;

	ExtensibleSessionSequenceTableModel$ColumnType(String name)
	{
		this.name = name;
	}

	abstract Fields getFields(Transaction transaction);

	/**
	 * The value of the header in the transaction, or null when the header or the message is absent.
	 */
	public String getValue(Transaction transaction, String header)
	{
		Fields fields = getFields(transaction);
		return fields != null ? fields.getField(header) : null;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * toString gives the display label, not the constant name.
	 */
	public String toString()
	{
		return name;
	}
}
