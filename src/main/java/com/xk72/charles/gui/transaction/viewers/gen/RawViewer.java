/*
 * Shows the request or response as plain text: the header block followed by the decoded body, in
 * one shared read-only text area. hasFlags offers the view when either headers or a decoded body
 * exist. createViewer returns no viewer when the combined text is empty.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

public final class RawViewer extends AbstractViewer {
    private final BetterTextArea textArea;

    public RawViewer() {
        this.textArea = new BetterTextArea();
        this.textArea.setEditable(false);
        UIUtils.styleEditorTextComponent(this.textArea);
    }

    @Override
    public final String getTitle() {
        return "Raw";
    }

    @Override
    public final void clear() {
        super.clear();
        this.textArea.setText("");
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flags) {
        // Headers come first and the body follows, with no separator added here.
        StringBuffer raw = new StringBuffer();
        Fields fields = ViewerUtils.getHeaders(transaction, flags);
        if(fields != null) raw.append(fields.toString());
        byte[] body = getDecodedBody(transaction, flags);
        // With headers present, the body is decoded through ContentTypeUtils. Without them, new
        // String uses the platform default charset.
        if(body != null) if(fields != null) raw.append(ContentTypeUtils.decodeBody(fields, body)); else raw.append(new String(body));
        // Example: no headers and an empty body give zero length, so no viewer is returned.
        if(raw.length() > 0) {
            UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
            // Line wrap is read from the user interface configuration on every call, so a changed
            // setting applies to the next transaction shown.
            this.textArea.setLineWrap(uiConfig.isLineWrap());
            this.textArea.setText(raw.toString());
            return new ViewerComponent(this.textArea);
        } else return null;
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        if(ViewerUtils.getHeaders(transaction, flags) != null || getDecodedBody(transaction, flags) != null) return true; else return false;
    }

    @Override
    public final void addMouseListener2(MouseListener mouseListener) {
        // The listener is registered with the base class as well as with the text area.
        super.addMouseListener2(mouseListener);
        this.textArea.addMouseListener(mouseListener);
    }

    @Override
    public final int getIndex() {
        return 0;
    }
}
