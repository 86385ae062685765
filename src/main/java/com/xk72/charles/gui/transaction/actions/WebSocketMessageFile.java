package com.xk72.charles.gui.transaction.actions;

import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.File;

/**
 * Pairs a target file with the message whose content goes into it.
 */
final class WebSocketMessageFile {
    final File file;
    WebSocketMessage message;

    public WebSocketMessageFile(final File filename, final WebSocketMessage message) {
        this.file = filename;
        this.message = message;
    }
}
