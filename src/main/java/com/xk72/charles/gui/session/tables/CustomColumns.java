package com.xk72.charles.gui.session.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom sequence columns, kept in the user interface configuration.
 */
public class CustomColumns
{
	/**
	 * Starts empty. getColumns returns this list itself, so callers' changes go straight into it.
	 */
	private List<ExtensibleSessionSequenceTableModel$CustomColumn> columns = new ArrayList<ExtensibleSessionSequenceTableModel$CustomColumn>();

	public List<ExtensibleSessionSequenceTableModel$CustomColumn> getColumns()
	{
		return columns;
	}
}
