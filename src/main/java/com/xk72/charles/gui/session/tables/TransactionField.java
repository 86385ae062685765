/*
 * Defines each sequence table column as a constant. Each carries a short header name, a full name,
 * a cell class, and a get method that reads that column's value from a transaction. A node
 * standing for a transaction goes through getDecoratedTransactionValue, which reads its source.
 * Only NOTES overrides isEditable and setValue; every other field is read-only and throws if
 * setValue is called.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionSourced;

import java.util.Date;

/**
 * The columns of the sequence table; a field's ordinal is its model column index.
 */
public enum TransactionField
{
	/**
	 * The icon column returns the transaction itself rather than a derived value, matching its
	 * Transaction.class cell type.
	 */
	ICON("", "Icon", Transaction.class) {
		Object get(Transaction transaction) {
			return transaction;
		}
	},
	HTTP_STATUS("Code", "Response Code", Integer.class) {
		Object get(Transaction transaction) {
			// 0 means no response status line yet, shown as an empty cell.
			int status = transaction.getResponseStatus();
			return status != 0 ? Integer.valueOf(status) : null;
		}
	},
	HTTP_METHOD("Method", "Method", String.class) {
		Object get(Transaction transaction) {
			return transaction.getMethod();
		}
	},
	HOST("Host", "Host", String.class) {
		Object get(Transaction transaction) {
			StringBuilder host = new StringBuilder();
			if (transaction.getProtocol() != null) {
				host.append(transaction.getProtocol()).append("://");
			}
			host.append(transaction.getHost());
			if (transaction.getPort() != -1) {
				host.append(':').append(transaction.getPort());
			}
			return host.toString();
		}
	},
	PATH("Path", "Path", String.class) {
		Object get(Transaction transaction) {
			return transaction.getFile();
		}
	},
	REQUEST_TIME("Start", "Request Start Time", Date.class) {
		Object get(Transaction transaction) {
			return transaction.getStartTime();
		}
	},
	DURATION("Duration", "Duration", Long.class) {
		Object get(Transaction transaction) {
			return Long.valueOf(transaction.getDuration());
		}
	},
	TOTAL_SIZE("Size", "Size", ByteSize.class) {
		Object get(Transaction transaction) {
			// The size is wrapped in ByteSize so the column has its own cell class, distinct from
			// a plain number.
			return new ByteSize(transaction.getTotalSize());
		}
	},
	STATUS("Status", "Status", String.class) {
		Object get(Transaction transaction) {
			return Transaction.statusToString(transaction.getStatus());
		}
	},
	INFO("Info", "Info", String.class) {
		Object get(Transaction transaction) {
			Exception exception = transaction.getException();
			// Info shows the exception's message, or an empty cell when the transaction has no
			// exception.
			return exception != null ? exception.getMessage() : null;
		}
	},
	NOTES("Notes", "Notes", String.class) {
		Object get(Transaction transaction) {
			return transaction.getNotes();
		}

		boolean isEditable(ModelNode node) {
			// Only Transaction nodes are editable, which is what lets setValue cast the node
			// without a check.
			return node instanceof Transaction;
		}

		void setValue(Object value, ModelNode node) {
			((Transaction)node).setNotes((String)value);
		}
	};

	private final String name;
	private final String fullName;
	private final Class<?> type;

	TransactionField(String name, String fullName, Class<?> type)
	{
		this.name = name;
		this.fullName = fullName;
		this.type = type;
	}

	abstract Object get(Transaction transaction);

	/**
	 * A node standing for a transaction, such as an edited copy, shows its source's values; the
	 * icon column gets the node itself so it can show its own icon.
	 */
	Object getDecoratedTransactionValue(TransactionSourced node)
	{
		if (this == ICON) {
			return node;
		}
		return get(node.getSource());
	}

	boolean isEditable(ModelNode node)
	{
		return false;
	}

	void setValue(Object value, ModelNode node)
	{
		// For example, calling setValue on HTTP_STATUS throws with the message "Response Code is
		// not editable".
		throw new UnsupportedOperationException(fullName + " is not editable");
	}

	public String getName()
	{
		return name;
	}

	public String getFullName()
	{
		return fullName;
	}

	public Class<?> getType()
	{
		return type;
	}
}
