package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Message;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufBodyViewer;
import com.xk72.charles.gui.transaction.viewers.protobuf.TypeResolver;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * Editable tree-table view of a decoded protobuf body. Edits change the tree model in place, and
 * nothing is written back to the transaction until applyFilter() runs.
 */
public final class ProtocolBuffersTreeBodyEditor extends ProtobufBodyViewer
{
    private static final Logger LOGGER = Logger.getLogger(ProtocolBuffersTreeBodyEditor.class.getName());

    JTreeTable treeTable;
    private TypeResolver settings;
    private Transaction transaction;
    private int sequenceIndex;

    public ProtocolBuffersTreeBodyEditor()
    {
    }

    /**
     * Keeps the transaction and sequence index so that applyFilter() knows where to store the result.
     */
    @Override
    public final ViewerComponent createViewer(final Transaction transaction, final int sequenceIndex)
    {
        this.transaction = transaction;
        this.sequenceIndex = sequenceIndex;
        return super.createViewer(transaction, sequenceIndex);
    }

    @Override
    protected final ViewerComponent createView(final TypeResolver settings, final Transaction transaction)
    {
        // The settings are kept because applyFilter() needs them to choose how the root value is
        // serialized.
        final ProtocolBuffersTreeTableModel treeModel = new ProtocolBuffersTreeTableModel(settings);
        this.settings = settings;

        treeTable = createTreeTable(treeModel, transaction);
        TableUtils.setTerminateEditOnFocusLost(treeTable);

        // Only columns 0 (map key) and 2 (value) get the custom editor, matching the columns the
        // model reports as editable.
        treeTable.getColumnModel().getColumn(0).setCellEditor(new ProtocolBuffersTableCellEditor());
        treeTable.getColumnModel().getColumn(2).setCellEditor(new ProtocolBuffersTableCellEditor());

        // Bound at ancestor level so Delete and Backspace work while focus is anywhere inside the
        // table.
        treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
        treeTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
        treeTable.getActionMap().put("delete", new AbstractAction()
        {
            public final void actionPerformed(final ActionEvent actionEvent)
            {
                final TreePath treePath = treeTable.getTreeSelectionModel().getSelectionPath();
                // Does nothing when there is no selection or the selected row is not a protobuf
                // node.
                if (treePath == null || !(treePath.getLastPathComponent() instanceof AbstractProtobufNode))
                    return;
                final AbstractProtobufNode selectedNode = (AbstractProtobufNode) treePath.getLastPathComponent();
                // The node takes itself out of its repeated or map field, or resets a plain field,
                // and reports the change to the model.
                selectedNode.remove();
            }
        });

        return new ViewerComponent(treeTable);
    }

    @Override
    public final TransactionViewerPopupMenu getPopupMenu(final Transaction transaction)
    {
        return new ProtocolBuffersEditorPopupMenu(transaction);
    }

    /**
     * Writes the edited message back to the transaction.
     *
     * @param quietSave if true, errors are only logged and not shown to the user
     * @return true if the operation succeeded
     */
    @Override
    public final boolean applyFilter(final boolean quietSave)
    {
        // A failed base save stops here, and nothing is stored.
        if (!super.applyFilter(quietSave))
            return false;

        // Commit any cell edit in progress
        TableUtils.stopAllCellEditing((Container) treeTable);

        // Without a bound transaction nothing is written, but the save still counts as a success.
        if (this.transaction != null)
        {
            try
            {
                final ProtocolBuffersTreeTableModel treeTableModel = (ProtocolBuffersTreeTableModel) treeTable.getTreeTableModel();
                final Object rootValue = treeTableModel.getRootValue();
                // In this mode the root value is a list of messages, each written
                // length-delimited, one after another, into a single byte body.
                if (settings.isDelimited())
                {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (final Message message : (List<Message>) rootValue)
                        message.writeDelimitedTo(out);
                    setBody(transaction, sequenceIndex, out.toByteArray());
                } else
                {
                    final Message message = (Message) rootValue;
                    // The message is stored as JSON text instead of protobuf bytes.
                    if (settings.isJson())
                    {
                        final String text = printJson(settings.getDocument(), message);
                        setBodyText(transaction, sequenceIndex, text);
                    } else
                        setBody(transaction, sequenceIndex, message.toByteArray());
                }
            } catch (final IOException e)
            {
                // Serialization errors are always logged, shown to the user only when not quiet,
                // and reported as a failed save.
                LOGGER.log(Level.WARNING, e.toString(), e);
                if (!quietSave)
                    CharlesContext.getInstance().error("Failed to serialize protocol buffers message: " + e.getMessage());
                return false;
            }
        }

        return true;
    }
}
