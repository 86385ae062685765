/*
 * Lets the XHTML renderer load resources bundled alongside the WebSocket viewer classes and falls
 * back to normal loading for any other URI.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.io.InputStream;

import org.xhtmlrenderer.swing.NaiveUserAgent;

final class LocalResourceUserAgent extends NaiveUserAgent {
    private final WebSocketMessageViewer viewer;

    LocalResourceUserAgent(WebSocketMessageViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    protected final InputStream resolveAndOpenStream(String uri) {
        if (uri.startsWith("resource://local/")) {
            // strip the local resource prefix and load relative to the viewer class
            return WebSocketMessageViewer.class.getResourceAsStream(uri.substring(17));
        }
        else {
            return super.resolveAndOpenStream(uri);
        }
    }
}
