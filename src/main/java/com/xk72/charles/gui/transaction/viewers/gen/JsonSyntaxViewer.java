/*
 * Shows JSON with syntax highlighting by giving the editor pane the content type "text/json" in
 * setupEditor; initEditor leaves the pane as it is.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;

import javax.swing.JEditorPane;

/**
 * Syntax-highlighted pane for JSON text.
 */
public final class JsonSyntaxViewer extends AbstractContentViewer {
    public JsonSyntaxViewer(boolean editable) {
        super(editable, true);
    }

    @Override
    protected final void initEditor(JEditorPane jEditorPane) {
    }

    @Override
    protected final void setupEditor(JEditorPane jEditorPane) {
        UIUtils.configureEditorPaneContentType(jEditorPane, "text/json");
    }
}
