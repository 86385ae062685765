/*
 * Handles the action that switches a transaction's view to protobuf. On each event it reads the
 * panel's current choices into a new viewer config and passes that config to the viewer for the
 * owner's transaction and mode.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.viewers.ProtobufOptionsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ViewAsProtobufListener implements ActionListener {

    private ProtobufOptionsPanel data;
    private AbstractProtocolBuffersViewer.ProtobufResolverListener owner;

    ViewAsProtobufListener(final AbstractProtocolBuffersViewer.ProtobufResolverListener owner, final ProtobufOptionsPanel data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // A new config is built on every event, so each action applies the panel's values as they
        // are at that moment.
        final TransactionViewerContentTypeManager.ViewerContentTypeConfig config = new TransactionViewerContentTypeManager.ViewerContentTypeConfig();
        config.setType(TransactionViewer.ViewerContentType.PROTOBUF);
        config.setProtobufMessageType(data.getMessageType());
        config.setJson(data.isJsonSelected());
        config.setProtobufDelimited(data.getDelimited());
        // viewer, transaction and mode are read from the owner when the event fires, not when this
        // listener is constructed.
        owner.viewer.setViewerConfigFor(owner.transaction, owner.mode, config);
    }
}
