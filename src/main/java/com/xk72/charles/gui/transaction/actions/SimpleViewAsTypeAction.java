/*
 * Menu action that toggles a forced viewer content type on the request or response side of the
 * provider's current transaction. If the stored config already names this action's type it is
 * replaced by null; otherwise it is replaced by a fresh config that sets only the type. The lowest
 * bit of mode picks the request property when set and the response property when clear, and the
 * same key is used to read and to write.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SimpleViewAsTypeAction extends AbstractAction {

    private final TransactionProvider holder;
    private final int mode;
    private final ViewerContentType contentType;

    public SimpleViewAsTypeAction(TransactionProvider holder, int mode, ViewerContentType contentType) {
        super(contentType.getDisplayName());

        this.holder = holder;
        this.mode = mode;
        this.contentType = contentType;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Transaction transaction = holder.getTransaction();
        if (transaction == null) {
            return;
        }

        ViewerContentTypeConfig config;
        // bit 1 of the mode selects the request side
        if ((mode & 1) != 0) {
            config = (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
        }
        else {
            config = (ViewerContentTypeConfig) transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
        }

        // Picking the type already stored turns it off; when another type was stored, its other
        // settings are discarded, not merged.
        if (config != null && config.getType() == contentType) {
            config = null;
        }
        else {
            config = new ViewerContentTypeConfig(contentType, null, false, null);
        }

        if ((mode & 1) != 0) {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
        else {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
    }

}
