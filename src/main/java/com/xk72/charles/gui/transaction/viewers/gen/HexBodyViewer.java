/*
 * Shows a transaction's decoded body as hex and ASCII in a single read-only, non-wrapping pane.
 * The pane is created once and reused. createViewer loads the bytes into it, and reset empties it.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public final class HexBodyViewer extends AbstractViewer {
    /**
     * The pane is built once per viewer and shared by every transaction it shows.
     */
    private final HexAsciiTextPane hexPane = new HexBodyViewerClosure(this);

    public HexBodyViewer() {
        hexPane.setEditable(false);
        hexPane.setLineWrap(false);
        UIUtils.styleEditorTextComponent(hexPane);
    }

    @Override
    public final String getTitle() {
        return "Hex";
    }

    @Override
    public final void reset() {
        super.reset();
        // Clearing the text keeps the previous body from lingering in the shared pane.
        hexPane.setText("");
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int type) {
        // The tab is flagged whenever the transaction has a body for this type.
        return hasBody(transaction, type);
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int type) {
        final byte[] bytes = getDecodedBody(transaction, type);
        // With no decoded body there is nothing to show, so no viewer is returned and the pane
        // keeps its earlier content.
        if (bytes != null) {
            hexPane.setBytes(bytes);
            return new ViewerComponent(hexPane);
        } else
            return null;
    }

    @Override
    public final void addMouseListener2(MouseListener l) {
        hexPane.addMouseListener(l);
    }

    @Override
    public final int getIndex() {
        return 0;
    }
}
