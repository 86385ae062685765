package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyRouter;

import java.util.logging.Level;

/**
 * Passes the messages decoded from the server's side of a WebSocket to the router's listeners.
 */
final class ResponseMessageListener implements MessageListener {

  /**
   * Used only in the log text.
   */
  private final WebSocketResponseCopier copier;
  private final AbstractProxyRouter router;
  private final ProxyEvent event;

  ResponseMessageListener(WebSocketResponseCopier copier, AbstractProxyRouter router, ProxyEvent event) {
    this.copier = copier;
    this.router = router;
    this.event = event;
  }

  @Override
  public void onMessage(WebSocketMessage message) {
    router.onWebSocketServerMessage(event, message);
  }

  /**
   * The frames could not be decoded; the bytes are still relayed, but no more messages follow.
   */
  @Override
  public void onClose() {
    // The guard avoids building the message unless FINE is enabled.
    if (WebSocketResponseCopier.LOG.isLoggable(Level.FINE)) {
      WebSocketResponseCopier.LOG.fine(copier + ": stopped decoding WebSocket messages for " + event);
    }
    // Messages stop after this. FrameDecoder calls it once at most.
    router.onResponseStart(event);
  }

}
