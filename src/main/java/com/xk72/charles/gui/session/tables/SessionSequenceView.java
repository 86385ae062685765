/*
 * Adapts a session's node list into a table: initialize wraps the inherited node list in an
 * extensible table model, and each change to the list is forwarded as a single-row insert, delete
 * or update event. The table model is assigned only in initialize, so the fire methods and
 * getTableModel depend on it having run.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.TableNavigatorModel;
import com.xk72.charles.gui.session.selection.NodeListModel;
import com.xk72.charles.gui.session.selection.NodeSelector;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * SessionSequenceView shows a node tree as a sequence
 */
public final class SessionSequenceView extends NodeListModel implements TableNavigatorModel
{
	private SessionSequenceTableModel tableModel;

	public SessionSequenceView(Session session, NodeSelector sessionExplorerTree)
	{
		super(session, sessionExplorerTree);
	}

	protected final void initialize()
	{
		tableModel = new ExtensibleSessionSequenceTableModel(nodes);
	}

	protected final void fireNodeInserted(ModelNode node, int rowId)
	{
		tableModel.fireTableRowsInserted(rowId, rowId);
	}

	protected final void fireRowRemoved(int rowId)
	{
		tableModel.fireTableRowsDeleted(rowId, rowId);
	}

	public final TableModel getTableModel()
	{
		return tableModel;
	}

	public final RowSorter<? extends TableModel> getRowSorter()
	{
		// A new sorter is built on each call; ICON, INFO and NOTES are made unsortable by ordinal,
		// which equals their column index because the model's columns follow TransactionField
		// order.
		final TableRowSorter rowSorter = new TableRowSorter(tableModel);
		rowSorter.setSortable(TransactionField.ICON.ordinal(), false);
		rowSorter.setSortable(TransactionField.INFO.ordinal(), false);
		rowSorter.setSortable(TransactionField.NOTES.ordinal(), false);
		return rowSorter;
	}

	private int addAllNodes(ModelNode node)
	{
		return indexOf(node);
	}


	protected final void fireNodeChanged(int rowId)
	{
		tableModel.fireTableRowsUpdated(rowId, rowId);
	}

	public final int indexOf(Object o)
	{
		final ModelNode node = (ModelNode)o;
		return addAllNodes(node);
	}
}
