/*
 * Menu action that sets a forced viewer content type, with protobuf and JSON details, for the
 * request or response of the provider's current transaction. Choosing the type already stored
 * clears it at once with no dialog. Otherwise a copy of the stored config, or a default one, gets
 * the new type and fills a Details dialog built from ProtobufOptionsPanel. Only on success are the
 * panel's values written into that copy and stored through storeContentTypeConfig; cancelling
 * leaves the property unchanged.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class ViewAsTypeAction extends AbstractAction {

    private final TransactionProvider holder;
    private final int mode;
    private final ViewerContentType contentType;

    public ViewAsTypeAction(TransactionProvider holder, int mode, ViewerContentType contentType) {
        super(contentType.getDisplayName()+"…");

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

        // Toggle off: null is stored under the same key that was read, and no dialog is shown.
        if (config != null && config.getType() == contentType) {
            storeContentTypeConfig(transaction, null);
            return;
        }

        if (config == null) {
            config = new ViewerContentTypeConfig();
        }
        else {
            // Copying means setType and the later panel update change a new object, so the stored
            // config stays as it was if the dialog is cancelled.
            config = new ViewerContentTypeConfig(config.getType(), config.getProtobufMessageType(), config.isJson(), config.isProtobufDelimited());
        }
        config.setType(contentType);

        // A final alias lets the anonymous callback capture the config.
        final ViewerContentTypeConfig config1 = config;

        final ProtobufOptionsPanel contentTypeDetailsEditor = new ProtobufOptionsPanel();
        // The panel is pre-filled from the copied or default config, so earlier protobuf and JSON
        // settings appear as the starting values.
        contentTypeDetailsEditor.setMessageType(config.getProtobufMessageType());
        contentTypeDetailsEditor.setDelimited(config.isProtobufDelimited());
        contentTypeDetailsEditor.setJsonSelected(config.isJson());

        JPanel detailsPanel = new JPanel(FormUtils.createLabelFormLayout("hidemode 3"));
        contentTypeDetailsEditor.addToPanel(detailsPanel);

        DialogUtils.showDialog("Details", detailsPanel, new DialogUtils.Callback() {

            @Override
            public void success() {
                contentTypeDetailsEditor.updateContentTypeConfig(config1);
                storeContentTypeConfig(transaction, config1);
            }

            @Override
            public void cancel() {
            }

        }, CharlesFrame.getMainFrame());
    }

    /**
     * The lowest bit of mode picks the request key when set and the response key otherwise,
     * matching the key read in actionPerformed; passing null stores null under that key.
     */
    final void storeContentTypeConfig(Transaction transaction, ViewerContentTypeConfig config) {
        if ((mode & 1) != 0) {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
        else {
            transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
    }

}
