/*
 * Forwards every change to the headers text to the editor's reparse, whether text was inserted,
 * removed or its attributes changed. This keeps the parsed fields in step with the text while it
 * is typed.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class EditorDocumentListener implements DocumentListener {

    private HeadersEditor editor;


    EditorDocumentListener(final HeadersEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void removeUpdate(final DocumentEvent event) {
        editor.parseTextIntoFields();
    }

    @Override
    public final void insertUpdate(final DocumentEvent event) {
        editor.parseTextIntoFields();
    }

    @Override
    public final void changedUpdate(final DocumentEvent event) {
        editor.parseTextIntoFields();
    }

}
