/*
 * Copies the response body: an image response with a non-empty body goes to the clipboard as image
 * data, and anything else goes as decoded text.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.gen.ImageViewer;
import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

public class CopyToClipboardAction$Response extends CopyToClipboardAction {

    private final Transaction transaction;

    public CopyToClipboardAction$Response(Transaction transaction) {
        super("Copy Response");
        this.transaction = transaction;
    }

    @Override
    protected Transferable getBody() throws IOException {
        // Header and size are checked before isImage, so a missing or empty response falls through
        // to the text branch.
        if (transaction.getResponseHeader() != null && transaction.getResponseSize() > 0 && ImageViewer.isImage(transaction)) {
            return new ImageTransferable(transaction.getDecodedResponseBody());
        }
        else {
            String body = transaction.getDecodedResponseBodyAsString();
            if (body != null) {
                return new StringSelection(body);
            }
        }
        // Returning null, as for a response with no decoded text, makes the base action copy
        // nothing.
        return null;
    }

}
