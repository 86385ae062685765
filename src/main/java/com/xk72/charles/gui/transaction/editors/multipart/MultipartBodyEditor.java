/*
 * Editable multipart body view. createViewer parses the transaction's body into a MultipartBody,
 * wraps it in a MultipartBodyModel and shows it in a MultipartTreeTable with a right-click menu
 * for adding, deleting and reordering parts. Cell edits and menu actions change the parsed body in
 * place. applyFilter then commits any open cell edit, serializes the body back into the
 * transaction and replaces its Content-Type header. The transaction, row and body fields carry
 * state between these two calls, and clear empties the transaction and body.
 */
package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.gui.transaction.viewers.protobuf.TreeTableMouseHandler;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.Color;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public final class MultipartBodyEditor extends com.xk72.charles.gui.transaction.viewers.multipart.MultipartBodyViewer {
    /**
     * Set only after a successful parse and nulled by clear; applyFilter writes back only while
     * this is non-null.
     */
    private Transaction transaction;
    private int row;
    private com.xk72.charles.lib.multipart.MultipartBody body;
    
    /**
     * Always reports the body as editable, whatever the transaction or row.
     */
    protected final boolean isEditable(Transaction transaction, int row) {
        return true;
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int row) {
        Fields headers = ViewerUtils.getHeaders(transaction, row);
        InputStream in = getBodyStream(transaction, row);
        
        String contentTypeHeaderValue = com.xk72.charles.lib.ContentTypeUtils.getContentType(headers);
        
        com.xk72.charles.gui.transaction.viewers.multipart.MultipartTreeTableModel model;
        try {
            body = new com.xk72.charles.lib.multipart.MultipartBody(in, contentTypeHeaderValue);
            model = new MultipartBodyModel(body);
        } catch (IOException e) {
            return createMessageViewer("Failed to decode Multipart body: " + e.getMessage());
        }
        
        this.transaction = transaction;
        this.row = row;
        
        treeTable = new MultipartTreeTable(this, model);
        treeTable.getTree().setRootVisible(false);
        // Root handles are shown only when some part has nested children, so a flat body lists its
        // parts without expand icons.
        treeTable.getTree().setShowsRootHandles(model.hasNestedChildren());
        treeTable.addMouseListener(new TreeTableMouseHandler(getPopupMenu(transaction)));
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

        
        // The tree's left and right child indents are summed, using 0 for any key the look and
        // feel leaves unset, to give the left padding of the text field that edits the tree
        // column.
        UIDefaults defaults = UIManager.getDefaults();
        Integer l = (Integer) defaults.get("Tree.leftChildIndent");
        Integer r = (Integer) defaults.get("Tree.rightChildIndent");
        int lIndent = l == null ? 0 : l.intValue();
        int rIndent = r == null ? 0 : r.intValue();
        
        JTextField textNode = new JTextField();
        textNode.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.black), new EmptyBorder(0, lIndent+rIndent, 0, 0)));
        textNode.setHorizontalAlignment(SwingConstants.LEFT);
        textNode.setOpaque(true);
        
        treeTable.setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(textNode));
        TableUtils.setupTable(treeTable);

        return new ViewerComponent(treeTable, null, treeTable.getTableHeader());
    }

    @Override
    public final TransactionViewerPopupMenu getPopupMenu(Transaction transaction) {
        return new MultipartBodyEditorPopupMenu(transaction, treeTable);
    }
    
    @Override
    public final void clear() {
        super.clear();
        
        // Nulling the transaction makes a later applyFilter skip the write-back.
        this.transaction = null;
        body = null;
    }
    
    @Override
    public final boolean applyFilter(boolean terminating) {
        if (!super.applyFilter(terminating)) return false;
        
        // Open cell edits are committed first so text still being typed reaches the body before it
        // is serialized.
        TableUtils.stopAllCellEditing((Container)treeTable);
        
        if (transaction != null) {
            com.xk72.charles.lib.multipart.MultipartFormBodyBuilder bodyModel = new com.xk72.charles.lib.multipart.MultipartFormBodyBuilder(body);
            try {
                setBody(transaction, row, bodyModel.getBytes());
                
                // This edits the header of the row being edited.
                Fields headers = ViewerUtils.getHeaders(transaction, row);
                // The old header is removed before the new one is added, so the transaction
                // carries only the builder's content type and not the original value.
                headers.removeField("Content-Type");
                headers.addField("Content-Type", bodyModel.getContentType());
            } catch (UnsupportedEncodingException e1) {
                // continue
            } catch (IOException e2) {
                // continue
            }
        }
        
        // Encoding and I/O failures are swallowed; whatever was written before the failure stays,
        // and the method still returns true.
        return true;
    }
}
