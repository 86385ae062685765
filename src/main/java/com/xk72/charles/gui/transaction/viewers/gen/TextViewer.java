/*
 * Shows a decoded request or response body as text in one shared read-only text area, with an
 * optional line-number margin. createViewer decodes the body using the header fields and applies
 * the line-wrap and line-number settings from the user interface configuration. showHit defers
 * selecting a find hit to EditorHitFocusTask.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public final class TextViewer extends AbstractViewer {
    /**
     * The same area is reused for every transaction, and clear empties it.
     */
    final BetterTextArea textArea;
    private final LineNumberMargin lineNumberMargin;

    public TextViewer() {
        this.textArea = new BetterTextArea();
        this.textArea.setEditable(false);
        UIUtils.styleEditorTextComponent(this.textArea);
        // The margin is bound to the text area once and is attached only when line numbers are
        // enabled.
        this.lineNumberMargin = new LineNumberMargin(this.textArea);
    }

    @Override
    public final String getTitle() {
        return "Text";
    }

    @Override
    public final void clear() {
        super.clear();
        this.textArea.setText("");
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        // Availability is judged by the body stream, while createViewer reads the decoded body.
        if(getBodyStream(transaction, flags) != null) return true;
        else return false;
    }

    @Override
    public final ViewerComponent createViewer(Transaction transaction, int flags) {
        Fields fields = ViewerUtils.getHeaders(transaction, flags);
        byte[] body = getDecodedBody(transaction, flags);
        if(body != null) {
            String text = ContentTypeUtils.decodeBody(fields, body);
            UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
            this.textArea.setLineWrap(uiConfig.isLineWrap());
            this.textArea.setText(text);
            // A null margin leaves the component without line numbers.
            return new ViewerComponent(this.textArea, uiConfig.isShowLineNumbers() ? this.lineNumberMargin : null);
        } else return null;
    }

    @Override
    public final Integer findHitOffset(ModelNodeHit modelNodeHit) {
        // Only hits whose location value is 2 or 8 apply, and they map to offset 0.
        if(modelNodeHit.getWhere() != 2 && modelNodeHit.getWhere() != 8) return null;
        return 0;
    }

    @Override
    public final void showHit(ModelNodeHit modelNodeHit) {
        // Posting the task to the Swing event queue runs it on the event dispatch thread after any
        // events already waiting there.
        SwingUtilities.invokeLater(new EditorHitFocusTask(this, modelNodeHit));
    }

    @Override
    public final void addMouseListener2(MouseListener mouseListener) {
        this.textArea.addMouseListener(mouseListener);
    }

    @Override
    public final int getIndex() {
        return 90;
    }
}
