/*
 * Carries a piece of text to the clipboard or a drag target, offering it only as a plain Java
 * string.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.TransferHandler;

final class StringTransferable implements Transferable {
    private String data;
    private String text;
    private TransferHandler owner;

    StringTransferable(TransferHandler owner, String text) {
        this.text = text;
        this.data = this.text;
    }

    @Override
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only the string flavor is accepted, so callers asking for any other flavor get false
        // here.
        return DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public final DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.stringFlavor };
    }

    @Override
    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Requests for any other flavor fail with the standard exception instead of returning a
        // wrong type.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // The stored text is returned as is.
        return data;
    }
}
