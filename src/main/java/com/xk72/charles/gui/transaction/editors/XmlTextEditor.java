/*
 * Editable XML body view with a folding margin. createViewer records the transaction and index,
 * loads the body text with wrapping off, and places the caret at the start of the text. The margin
 * is attached only when line numbers are enabled. applyFilter writes the pane's text back as the
 * body each time it succeeds.
 */
package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.xml.XmlViewer;

import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JEditorPane;

import org.bounce.text.xml.XMLFoldingMargin;

public final class XmlTextEditor extends XmlViewer {

    private final JEditorPane textPane;
    private final XMLFoldingMargin foldingMargin;

    private Transaction transaction;
    private int index;


    public XmlTextEditor() {
        textPane = new AntiAliasingJEditorPane();
        textPane.setEditable(true);

        try {
            // The margin constructor declares IOException. It is rethrown unchecked because a
            // final field must be assigned or the constructor must fail.
            foldingMargin = new XMLFoldingMargin(textPane);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        UIUtils.setupXmlEditorPane(textPane, false);
    }

    @Override
    public final String getTitle() {
        return "XML Text";
    }

    @Override
    protected final String getBodyText(final Transaction transaction, final int flags) {
        final String text = super.getBodyText(transaction, flags);
        // A missing body becomes an empty document instead of null text.
        return text != null ? text : "";
    }

    @Override
    public final ViewerComponent createViewer(final Transaction transaction, final int flags) {
        this.transaction = transaction;
        this.index = flags;

        final String text = getBodyText(transaction, flags);

        final UserInterfaceConfiguration uiConfig =
                CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        // Wrapping is turned off whatever the configuration says; only the line-number setting is
        // read from it.
        UIUtils.updateLineWrapping(textPane, false);
        textPane.setText(text);
        // Collapsing the selection to offset 0 leaves the caret at the top of the newly set text.
        textPane.setSelectionStart(0);
        textPane.setSelectionEnd(0);
        textPane.invalidate();

        // The folding margin is shown only when line numbers are enabled; otherwise no margin is
        // attached.
        return new ViewerComponent(textPane, uiConfig.isShowLineNumbers() ? foldingMargin : null);
    }

    @Override
    public final void addMouseListener2(final MouseListener listener) {
        textPane.addMouseListener(listener);
    }

    @Override
    public final boolean applyFilter(boolean silent) {
        if (!super.applyFilter(silent)) {
            return false;
        }

        if (transaction != null) {
            String text = textPane.getText();
            // The text is stored on every successful apply, replacing the body even if nothing was
            // edited.
            setBodyText(transaction, index, text);
        }
        return true;
    }

}
