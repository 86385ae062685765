/*
 * Shows a transaction body as an editable AMF tree table and writes the edits back to that body.
 * createViewer decodes the body for the given direction into an AmfMessage and wraps it in an
 * AMFTreeTableModel under a node named "AMF Message". It stores the transaction, message,
 * direction and table in fields. applyFilter relies on that state: it ends any cell edit in
 * progress, serializes the same message object and sets it as the body, so createViewer must run
 * first.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.xk72.amf.AmfMessage;
import com.xk72.amf.AmfWriter;
import com.xk72.amf.CertificateStoreCallback;
import com.xk72.amf.NotAMFException;
import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.amf.AbstractAMFViewer;
import com.xk72.charles.gui.transaction.viewers.lib.NamedValue;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public final class AMFBodyEditor extends AbstractAMFViewer {

    private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.gui.transaction.editors.amf.AMFBodyEditor");

    private JTreeTable treeTable;
    private Transaction transaction;
    private AmfMessage message;
    /**
     * The direction passed to createViewer, reused as the body index when setBody writes the
     * edited message back.
     */
    private int selectedIndex;

    @Override
    public final String getTitle() {
        return "AMF";
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int direction) {
        this.transaction = transaction;
        this.selectedIndex = direction;
        InputStream is;
        // Without a body stream no viewer is made and null is returned.
        if ((is = getBodyStream(transaction, direction)) != null) {
            try {
                // The whole message is kept so applyFilter can write it back out after edits made
                // in the tree.
                this.message = new CertificateStoreCallback().deserialize(is);

                final AMFTreeTableModel model = new AMFTreeTableModel(new NamedValue("AMF Message", message));
                this.treeTable = new JTreeTable(model) {
                    @Override
                    public void doLayout() {
                        // Sizes columns 0 and 1 through growColumnWidth and gives column 2
                        // whatever width remains, before the standard layout runs.
                        TableUtils.growColumnWidth(this, 0, 5);
                        TableUtils.growColumnWidth(this, 1, 5);
                        TableUtils.fillRemainingWidth(this, 2);
                        super.doLayout();
                    }
                };
                this.treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
                // Cells of the tree column (the names) are edited with a plain text field.
                this.treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(new JTextField()));
                // These six choices are the type names that AMFTreeTableModel.setValueAt handles
                // for column 1; picking one converts the current value to that type.
                final JComboBox cellEditor = new JComboBox(new String[]{"Boolean", "Number", "String", "Date", "Null", "Undefined"});
                this.treeTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(cellEditor));

                this.treeTable.getTree().expandRow(2);

                // Expand the remaining rows, working up from the bottom
                for (int i = this.treeTable.getTree().getRowCount() - 1; i >= 3; i--) {
                    // Expanding row i adds rows only below it, so the rows above i that are still
                    // to be visited keep their indices; JTree ignores rows outside 0 to
                    // getRowCount()-1, which covers an i + 3 past the end.
                    this.treeTable.getTree().expandRow(i);
                    this.treeTable.getTree().expandRow(i + 3);
                }

                treeTable.addMouseListener(new com.xk72.charles.gui.transaction.viewers.amf.AMFTableMouseListener(transaction));
                treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
                TableUtils.setupTable(treeTable);

                return new ViewerComponent(this.treeTable);
            } catch (NotAMFException notAmf) {
                // Non-AMF data gets a plain message pointing to the Text view; any other failure,
                // errors included, gets the error viewer.
                return createMessageViewer("The data is not valid AMF. Please check the Text view to see if it contains unexpected data.");
            } catch (Throwable th) {
                return createErrorViewer(transaction, direction, th);
            }
        }

        return null;
    }

    @Override
    public final boolean applyFilter(boolean fromMenu) {
        // The superclass decides first; if it declines, the body is left untouched.
        if (!super.applyFilter(fromMenu)) {
            return false;
        }

        // Ends any cell edit in progress first, so its value reaches the message before it is
        // serialized.
        TableUtils.stopAllCellEditing((Container) treeTable);

        if (transaction != null) {
            final AmfWriter amfWriter = new com.xk72.amf.SSLManager();
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                amfWriter.serialize(this.message, bos);
                // The serialized bytes replace the body on the side chosen by selectedIndex.
                setBody(transaction, selectedIndex, bos.toByteArray());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, e.toString(), e);
                // When started from the menu the failure is only logged; otherwise it is also
                // shown to the user. Either way false is returned.
                if (!fromMenu) {
                    CharlesContext.getInstance().error("Failed to serialize AMF tree: " + e.getMessage());
                }
                return false;
            }
        }
        // Also returned when no transaction is held, in which case nothing is written.
        return true;
    }
}
