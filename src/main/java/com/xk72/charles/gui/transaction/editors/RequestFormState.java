/*
 * Holds a snapshot of one request line (its transaction, location and URI text) and copies it into
 * a shared RequestLineForm when this view becomes active, so the same form fields are refilled
 * each time.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.model.Transaction;

import java.awt.Component;

final class RequestFormState extends com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent {

    private Transaction transaction;
    private com.xk72.net.Location value;
    private String text;
    private RequestLineForm form;

    RequestFormState(RequestLineForm form, Component north, Component center, Component south, Transaction transaction, com.xk72.net.Location value, String text) {
        super(north, null, south);
        this.form = form;
        this.transaction = transaction;
        this.value = value;
        this.text = text;
    }

    @Override
    public final void onActivate() {
        form.transaction = transaction;
        form.location = value;
        form.methodCombo.setSelectedItem(transaction.getMethod());
        form.uriField.setText(text);
        // Puts the caret after the last character so typing continues at the end of the URI.
        form.uriField.setCaretPosition(text.length());
        form.protocolCombo.setSelectedItem(transaction.getProtocolVersion());
    }

    @Override
    public final void onDeactivate() {
        // Runs once the form is installed, so it can take the focus.
        form.uriField.requestFocusInWindow();
    }
}
