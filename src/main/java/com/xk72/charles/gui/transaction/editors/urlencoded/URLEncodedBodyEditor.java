/*
 * Edits the URL-encoded form body of a POST request as a name/value table. hasFlags decides
 * whether the editor applies. createViewer decodes the body into a FormParser and binds it to the
 * shared table. applyFilter serializes the parameters back into the body and resets Content-Type.
 * createViewer stores the transaction and state index that applyFilter later reads, so it must run
 * first, and onCancel drops the transaction so that a later applyFilter writes nothing.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.FormParser;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public final class URLEncodedBodyEditor extends AbstractViewer
{
    /**
     * Outer panel that getComponent returns: the superclass component in the centre and the
     * table's buttons below it.
     */
    private final JPanel container;
    private final JTable table;

    /**
     * Set by createViewer and read by applyFilter; onCancel sets transaction back to null.
     */
    private Transaction transaction;
    private int transactionIndex;

    /**
     * Parser built from the current body; applyFilter turns it back into text with toString.
     */
    private FormParser formData;

    public URLEncodedBodyEditor() {
        container = new JPanel();
        container.setLayout(new BorderLayout());

        // The superclass component fills the centre. The table itself is handed out through
        // createViewer.
        container.add(super.getComponent(), BorderLayout.CENTER);

        // The string key is where MemoryJTable keeps column states. layoutColumns grows column 0
        // and gives whatever width remains to column 1.
        table = new MemoryJTable("URLEncodedBodyEditor.TABLE_COLUMN_STATES") {
            @Override
            protected void layoutColumns() {
                TableUtils.growColumnWidth(this, 0, 5);
                TableUtils.fillRemainingWidth(this, 1);

            }
        };

        // Commits a cell edit in progress when focus leaves the table, so typed text is not
        // dropped.
        TableUtils.setTerminateEditOnFocusLost(table);
        TableUtils.setupTable(table);

        // The buttons work on this table, whose model is only set later in createViewer.
        JPanel buttonPanel = SettingsTableEditor.createButtons(table, null, 0);

        container.add(buttonPanel, BorderLayout.SOUTH);
    }

    @Override
    public final JComponent getComponent() {
        return container;
    }

    /** @return "Form" */
    @Override
    public final String getTitle() {
        return "Form";
    }

    @Override
    public final boolean hasFlags(final Transaction transaction, final int state) {
        // Only POST qualifies, compared without regard to case; a null method or, for example, PUT
        // returns false.
        if (transaction.getMethod() == null || !transaction.getMethod().equalsIgnoreCase("POST")) {
            return false;
        } else {
            Fields headers = ViewerUtils.getHeaders(transaction, state);
            if (headers != null) {
                String contentType = ContentTypeUtils.getMimeType(headers);

                // A missing MIME type or either form type is accepted, while a type such as
                // application/json is rejected. When there are no headers at all, the body is also
                // accepted.
                if (contentType == null || contentType.equals("application/x-www-form-urlencoded") || contentType.equals("application/x-www-urlencoded")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    @Override
    public final ViewerComponent createViewer(final Transaction transaction, final int state) {
        this.transaction = transaction;
        transactionIndex = state;

        Fields headers = ViewerUtils.getHeaders(transaction, state);

        // A null body becomes an empty string, which gives no parameters. The bytes are turned
        // into text with the platform default charset, and the charset from the headers goes
        // separately to FormParser.
        byte[] body = getDecodedBody(transaction, state);
        String paramString = body != null ? new String(body) : "";

        formData = new FormParser(paramString, ContentTypeUtils.getCharset(headers));

        // Each call builds a new model that replaces the previous one on the shared table.
        final EditableURLEncodedParserTableModel viewTableModel = new EditableURLEncodedParserTableModel(formData);
        table.setModel(viewTableModel);

        return new ViewerComponent(table);
    }

    @Override
    public final void onCancel() {
        super.onCancel();
        // With transaction null, applyFilter skips the write-back.
        transaction = null;
    }

    @Override
    public final boolean applyFilter(final boolean showWarning) {
        // If the superclass returns false, the method stops before the table or the body is
        // touched.
        if (!super.applyFilter(showWarning)) {
            return false;
        }

        // Ends any open cell edit first, so the value being typed is in the model before
        // serializing.
        TableUtils.stopAllCellEditing(table);

        if (transaction != null) {
            // set the body and update the content type
            String queryString = formData.toString();
            // An empty parameter string gives a null body instead of zero bytes. getBytes uses the
            // platform default charset.
            byte[] body = queryString.length() > 0 ? queryString.getBytes() : null;

            setBody(transaction, transactionIndex, body);

            Fields headers = ViewerUtils.getHeaders(transaction, transactionIndex);
            // Removing the header before adding it replaces Content-Type instead of adding a
            // second one.
            headers.removeField("Content-Type");

            // Content-Type is always replaced, even when the body became null.
            headers.addField("Content-Type", "application/x-www-form-urlencoded");
        }
        
        // Returns true even when no transaction was set and nothing was written.
        return true;
    }
}
