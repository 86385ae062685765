/*
 * Editable text view of a transaction's request or response headers; bit 1 of flags picks the
 * request side. createViewer turns the headers into text and keeps a clone of them. While a
 * selection callback is registered, each text change reparses into that clone and refreshes the
 * callback. applyFilter parses the final text into the transaction's own headers. Only HTTP header
 * fields are accepted there.
 */
package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.proxy.http.HttpFields;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.Refreshable;
import com.xk72.charles.gui.transaction.viewers.SelectionCallback;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.proxy.Fields;
import com.xk72.util.StringUtils;

import java.awt.event.MouseListener;

public final class HeadersEditor extends AbstractViewer implements SelectionCallback {

    private final BetterTextArea textArea;
    private Transaction transaction;
    private int flags;
    private Fields fields;
    private volatile Refreshable callback;


    public HeadersEditor() {
        asyncLoading = false;

        textArea = new BetterTextArea();
        textArea.setEditable(true);

        // Registered once for the editor's lifetime, so text set by createViewer also triggers it.
        // That text is only parsed while a callback is set.
        textArea.getDocument().addDocumentListener(new EditorDocumentListener(this));

        UIUtils.styleEditorTextComponent(textArea);
    }

    @Override
    public String getTitle() {
        return "Headers";
    }

    @Override
    public int getSelectedIndex() {
        return 4;
    }

    @Override
    public void addMouseListener2(MouseListener listener) {
        textArea.addMouseListener(listener);
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        final Fields headers = ViewerUtils.getHeaders(transaction, flags);
        if (headers != null) {
            // Live reparsing while typing updates this copy, leaving the transaction's headers
            // untouched until applyFilter.
            fields = headers.clone();
            String headersAsText = headers.toString();
            headersAsText = StringUtils.toDisplayText(headersAsText);
            textArea.setText(headersAsText);

            return new ViewerComponent(textArea);
        }

        textArea.setText("");
        return new ViewerComponent(textArea);
    }

    @Override
    public void clear() {
        super.clear();

        transaction = null;
        textArea.setText("");
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flags) {
        // The editor is offered for every transaction and side.
        return true;
    }

    @Override
    public int getIndex() {
        return 200;
    }

    @Override
    public boolean applyFilter(boolean silent) {
        if (!super.applyFilter(silent)) {
            return false;
        }

        if (transaction != null) {
            final Fields fields = ViewerUtils.getHeaders(transaction, flags);
            if (fields != null) {
                if (!(fields instanceof HttpFields)) {
                    // parse(text, request) is only available on HttpFields, so other header types
                    // are rejected before the cast below.
                    throw new IllegalStateException("HeadersEditor only supports HttpFields");
                }

                try {
                    // bit 1 marks the request side
                    boolean request = (flags & 1) != 0;
                    String text = textArea.getText();
                    // Whitespace-only text, such as "  \n", clears every header instead of being
                    // parsed.
                    if (text.trim().isEmpty()) {
                        fields.reset();
                    } else {
                        ((HttpFields)fields).parse(text, request);
                    }
                    // After request headers change, the transaction is asked to update what it has
                    // parsed from them; response edits skip this step.
                    if (request) {
                        transaction.updateParsedRequestFields();
                    }
                } catch (Exception ex) {
                    // In silent mode no error is shown, but false is still returned so the apply
                    // is rejected.
                    if (!silent) {
                        CharlesContext.getInstance().error("Failed to parse headers: " + ex.getMessage());
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onSelect(Refreshable refreshable) {
        callback = refreshable;
    }

    @Override
    public void onCancel() {
        callback = null;
    }

    protected final void parseTextIntoFields() {
        final Refreshable callback;
        // Reads the volatile callback once into a local, so an onCancel on another thread between
        // the check and refresh() cannot null it.
        if ((callback = this.callback) != null) {
            try {
                String text = textArea.getText();
                // Uses the same request-side bit as applyFilter, so preview parsing matches the
                // final parse.
                fields.parse(text, (flags & 1) != 0);
                callback.refresh();
            } catch (Throwable t) {
                // text that does not parse yet is ignored while typing
            }
        }
    }

    private void logError(String text) throws Fields.ParseException {
        fields.parse(text, (flags & 1) != 0);
    }

}
