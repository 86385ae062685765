package com.xk72.charles.gui.lib;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Hands the document's whole text to textChanged after every change.
 */
public abstract class DocumentTextListener implements DocumentListener {

    public abstract void textChanged(String text);

    public void insertUpdate(DocumentEvent e) {
        update(e.getDocument());
    }

    public void removeUpdate(DocumentEvent e) {
        update(e.getDocument());
    }

    public void changedUpdate(DocumentEvent e) {
        update(e.getDocument());
    }

    private void update(Document document) {
        try {
            // The whole text is read on every insert, remove or attribute change, so the cost
            // grows with the document's length.
            textChanged(document.getText(0, document.getLength()));
        } catch (BadLocationException e) {
            // cannot happen: the whole document is always a valid range
            throw new IllegalStateException(e);
        }
    }
}
