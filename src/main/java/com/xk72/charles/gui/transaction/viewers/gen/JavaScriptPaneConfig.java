/*
 * Content viewer that sets its editor pane to the text/javascript content type in setupEditor. The
 * constructor passes its flag to the base class along with false, and initEditor does nothing.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;

import javax.swing.JEditorPane;

public final class JavaScriptPaneConfig extends AbstractContentViewer {
    public JavaScriptPaneConfig(boolean ro) {
        super(ro, false);
    }

    @Override
    protected final void initEditor(JEditorPane jEditorPane) {
    }

    @Override
    protected final void setupEditor(JEditorPane jEditorPane) {
        UIUtils.configureEditorPaneContentType(jEditorPane, "text/javascript");
    }
}
