package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyRouter;
import com.xk72.proxy.server.RequestStreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Copies the client's side of a WebSocket to the server and decodes its frames into messages for
 * the router's listeners; the mirror of WebSocketResponseCopier.
 */
public final class WebSocketRequestCopier extends RequestStreamCopier {

  /**
   * Log settings must use this name, which differs from the class name.
   */
  static final Logger LOG = Logger.getLogger("com.xk72.proxy.websocket.RequestWebSocketCopier");

  private final FrameDecoder decoder;

  public WebSocketRequestCopier(InputStream source, OutputStream target, final AbstractProxyRouter logger, final ProxyEvent event, WebSocketExtension[] extensions) {
    super(source, target, logger, event);

    // These are frames the client sent, so FrameDecoder takes each extension's client decoder.
    decoder = new FrameDecoder(WebSocketMessage.Source.CLIENT, extensions, new MessageListener() {
      @Override
      public void onMessage(WebSocketMessage message) {
        logger.onWebSocketClientMessage(event, message);
      }

      @Override
      public void onClose() {
        LOG.fine("Stopped decoding WebSocket messages for " + event);
        logger.onRequestStart(event);
      }
    });

  }

  @Override
  protected final void onBytesCopied(byte[] buffer, int length, int total) {

    // As in the response direction, the bytes are forwarded before the decoder sees them.
    super.onBytesCopied(buffer, length, total);
    // Bytes are forwarded first, so a decode failure, which stops only the decoder, never stops
    // relaying. Offset 0: buffer holds length bytes from its start.
    decoder.feed(buffer, 0, length);

  }

}
