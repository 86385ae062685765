/*
 * Editable plain-text view of a transaction body. createViewer records the transaction and index
 * and decodes the body bytes to text with the help of the headers. It also applies the current
 * line-wrap and line-number settings. applyFilter writes the pane's text back as the body each
 * time it succeeds, whether or not the text changed.
 */
package com.xk72.charles.gui.transaction.editors;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

import org.bounce.text.LineNumberMargin;

public final class PlainTextEditor extends AbstractViewer {

    private final BetterTextArea textArea;
    private final LineNumberMargin lineNumberMargin;
    private Transaction transaction;
    private int index;


    public PlainTextEditor() {
        textArea = new BetterTextArea();
        textArea.setEditable(true);

        UIUtils.styleEditorTextComponent(textArea);

        // The margin is built once and reused; each createViewer only decides whether to attach
        // it.
        lineNumberMargin = new LineNumberMargin(textArea);
    }

    @Override
    public String getTitle() {
        return "Text";
    }

    @Override
    public void clear() {
        super.clear();

        textArea.setText("");
    }

    @Override
    public boolean hasFlags(Transaction transaction, int flags) {
        return true;
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int index) {
        this.transaction = transaction;
        this.index = index;

        final Fields headers = ViewerUtils.getHeaders(transaction, index);

        final byte[] body;
        final String text;
        // A missing body shows as empty text, so a body can still be typed in.
        if ((body = getDecodedBody(transaction, index)) != null) {
            text = ContentTypeUtils.decodeBody(headers, body);
        } else {
            text = "";
        }

        // Settings are read on every createViewer, so a changed wrap or line-number setting takes
        // effect the next time the view is built.
        final UserInterfaceConfiguration uiConfig =
                CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        textArea.setLineWrap(uiConfig.isLineWrap());
        textArea.setText(text);

        // Passing null leaves the view without a margin when line numbers are turned off.
        return new ViewerComponent(textArea, uiConfig.isShowLineNumbers() ? lineNumberMargin : null);
    }

    @Override
    public void addMouseListener2(MouseListener listener) {
        textArea.addMouseListener(listener);
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public boolean applyFilter(boolean silent) {
        if (!super.applyFilter(silent)) {
            return false;
        }

        if (transaction != null) {
            // There is no change tracking here; the text is stored on every successful apply,
            // replacing the body even if it was not edited.
            setBodyText(transaction, index, textArea.getText());
        }
        return true;
    }

}
