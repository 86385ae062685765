/*
 * Shows a transaction's request or response body as a hex and ASCII dump, offered only while that
 * body carries a content encoding and has not been decoded. hasFlags decides whether the view is
 * available, createViewer fills one shared pane with the raw bytes, and clear empties the pane
 * again.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.Rectangle;
import java.awt.event.MouseListener;

public final class CompressedViewer extends AbstractViewer {
    private final HexAsciiTextPane hexPane;

    public CompressedViewer() {
        // Scroll requests are ignored, so loading new bytes never moves the viewport on its own.
        this.hexPane = new HexAsciiTextPane() {
            @Override
            public void scrollRectToVisible(Rectangle rectangle) {
            }
        };
        this.hexPane.setEditable(false);
        this.hexPane.setLineWrap(false);
        UIUtils.styleEditorTextComponent(this.hexPane);
    }

    @Override
    public final String getTitle() {
        return "Compressed";
    }

    @Override
    public final void clear() {
        super.clear();
        this.hexPane.setText("");
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        if(!hasBody(transaction, flags)) return false;
        boolean encoded;
        // Bit 1 of flags selects the request side; otherwise the response side is checked.
        // Example: a response with gzip encoding that has not yet been decoded yields true.
        if((flags & 1) != 0) encoded = transaction.getRequestContentEncoding() != null && !transaction.isRequestBodyDecoded(); else encoded = transaction.getResponseContentEncoding() != null && !transaction.isResponseBodyDecoded();
        if(encoded) return true; else return false;
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flags) {
        byte[] body;
        // The undecoded body is used, so the dump shows the compressed bytes. A null body gives no
        // viewer.
        if((flags & 1) != 0) body = transaction.getRequestBody(); else body = transaction.getResponseBody();
        if(body != null) {
            this.hexPane.setBytes(body);
            return new ViewerComponent(this.hexPane);
        } else return null;
    }

    @Override
    public final void addMouseListener2(MouseListener mouseListener) {
        this.hexPane.addMouseListener(mouseListener);
    }

    @Override
    public final int getIndex() {
        return 0;
    }
}
