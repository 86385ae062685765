package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.CharlesContext;
import com.proxy.http.HttpFields;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Edits a request's method, URL and protocol. Applying a URL that does not parse refuses the edit
 * and puts the focus back on the URL field.
 */
public final class UrlEditorPanel extends AbstractViewer {

    private final RequestLineForm form;
    final JTextField pathField;

    /**
     * @param showAdvanced whether the protocol can be edited as well
     */
    public UrlEditorPanel(boolean showAdvanced) {
        asyncLoading = false;
        form = new RequestLineForm(showAdvanced);
        pathField = form.uriField;
    }

    @Override
    public String getTitle() {
        return "URL";
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flags) {
        // Only a request has a request line.
        return (flags & TransactionViewer.FLAG_REQUEST) != 0;
    }

    @Override
    public void addMouseListener2(MouseListener listener) {
        form.addMouseListener(listener);
    }

    @Override
    protected ViewerComponent createViewer(Transaction transaction, int flags) {
        final URL url = transaction.toURL();
        // A transaction with no URL shows an empty field.
        return new RequestFormState(form, form, null, null, transaction, transaction.toLocation(), url != null ? url.toString() : "");
    }

    @Override
    public void clear() {
        super.clear();
        form.transaction = null;
    }

    @Override
    public boolean applyFilter(boolean silent) {
        if (!super.applyFilter(silent)) {
            return false;
        }
        final Transaction transaction = form.transaction;
        // With nothing loaded, or after clear, there is nothing to apply, and that counts as
        // success.
        if (transaction == null) {
            return true;
        }

        // Surrounding spaces are trimmed so they don't fail the parse.
        final String text = pathField.getText().trim();
        final URL url;
        try {
            url = new URL(text);
        } catch (MalformedURLException e) {
            if (!silent) {
                CharlesContext.getInstance().error("Invalid URL: " + e.getMessage());
            }
            // Queued on the event thread, so the focus change runs after the current event has
            // finished.
            SwingUtilities.invokeLater(new FocusFieldRunnable(this));
            // Refused even when silent, so a URL that doesn't parse is never applied.
            return false;
        }

        transaction.setURL(url);
        final Object method = form.methodCombo.getSelectedItem();
        if (method != null && !method.toString().trim().isEmpty()) {
            // Upper-cased, so "post" becomes "POST". A blank entry keeps the current method.
            transaction.setMethod(method.toString().trim().toUpperCase());
        }
        final Object protocol = form.protocolCombo.getSelectedItem();
        if (protocol != null && !protocol.toString().trim().isEmpty()) {
            // The method and protocol are set before the request fields are rebuilt below, which
            // read them back from the transaction.
            transaction.setProtocolVersion(protocol.toString().trim());
        }
        // The request line and Host header follow the edit: the server gets the new host and port, and the
        // Headers tab shows and keeps the edited request.
        final HttpFields header = (HttpFields) transaction.getRequestHeader();
        header.setRequestFields(transaction.getMethod(), url.getProtocol(), url.getHost(), url.getPort(), url.getFile().length() > 0 ? url.getFile() : "/", transaction.getProtocolVersion(), false);
        header.setHost(url.getPort() != -1 ? url.getHost() + ":" + url.getPort() : url.getHost());
        return true;
    }
}
