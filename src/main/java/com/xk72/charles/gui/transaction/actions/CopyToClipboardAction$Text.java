package com.xk72.charles.gui.transaction.actions;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Copies the given text, e.g. the selection of a panel; null text copies nothing.
 */
public class CopyToClipboardAction$Text extends CopyToClipboardAction {

    /**
     * May be null, in which case getBody returns null.
     */
    private final String text;

    public CopyToClipboardAction$Text(String text) {
        super("Copy");
        this.text = text;
    }

    @Override
    protected Transferable getBody() {
        return text != null ? new StringSelection(text) : null;
    }

}
