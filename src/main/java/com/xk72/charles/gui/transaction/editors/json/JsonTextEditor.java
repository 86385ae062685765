package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JsonTextViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

/**
 * Editable JSON text of a body. Applying writes the text back as the body, as typed.
 */
public final class JsonTextEditor extends JsonTextViewer {

    private Transaction transaction;
    private int index;

    public JsonTextEditor() {
        super(true);
        asyncLoading = false;
    }

    @Override
    public ViewerComponent createViewer(Transaction transaction, int index) {
        this.transaction = transaction;
        this.index = index;
        final ViewerComponent viewerComponent = super.createViewer(transaction, index);
        // A null view means the body could not be formatted as JSON.
        if (viewerComponent != null) {
            return viewerComponent;
        }
        // A body that does not format as JSON is still shown, so it can be mended.
        final String text = getBodyText(transaction, index);
        // A missing body is shown as empty text rather than failing.
        return delegate.setContentAndGetView(text != null ? text : "");
    }

    @Override
    public void clear() {
        super.clear();
        transaction = null;
    }

    @Override
    public boolean applyFilter(boolean silent) {
        if (!super.applyFilter(silent)) {
            return false;
        }
        if (transaction != null) {
            // The text is written back without parsing, so invalid JSON is saved as typed.
            setBodyText(transaction, index, delegate.getEditorPane().getText());
        }
        return true;
    }
}
