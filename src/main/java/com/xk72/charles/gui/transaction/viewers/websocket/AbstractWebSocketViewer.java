/*
 * Splits a transaction's WebSocket messages by direction and hands one direction to a subclass for
 * display. createViewer picks client or server messages from the view mode, while hasFlags and
 * getIndex let the viewer framework decide when and where the viewer applies.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only supply the component for an already filtered message list; filtering,
 * availability and ordering are fixed here.
 */
public abstract class AbstractWebSocketViewer extends AbstractViewer {
    @Override
    public final ViewerComponent createViewer(Transaction transaction, int viewMode) {
        final List<WebSocketMessage> messages = new ArrayList<>();

        // Bit 1 of the view mode selects the request side, so a mode of 3 shows client messages
        // and a mode of 2 shows server messages.
        if ((viewMode & 1) != 0) {
            // Request
            for (WebSocketMessage message: transaction.getWebSocketMessages()) {
                if (message.getSource() == WebSocketMessage.Source.CLIENT) {
                    messages.add(message);
                }
            }
        }
        else {
            // Response
            for (WebSocketMessage message: transaction.getWebSocketMessages()) {
                if (message.getSource() == WebSocketMessage.Source.SERVER) {
                    messages.add(message);
                }
            }
        }

        return createViewer(messages);
    }

    /**
     * Receives the messages of one direction, in the order the transaction returned them.
     */
    protected abstract ViewerComponent createViewer(final List<WebSocketMessage> messages);

    @Override
    public final boolean hasFlags(Transaction transaction, int viewModes) {
        // The view modes are not consulted; a null WebSocket flag counts as false.
        return Boolean.TRUE.equals(transaction.getWebSocket());
    }

    @Override
    public final int getIndex() {
        return 110;
    }
}
