/*
 * Copies the server's bytes to the client through the base stream copier. Each copied chunk also
 * goes to a FrameDecoder marked as server-sent, which reports to a ResponseMessageListener for
 * this event.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.server.AbstractProxyRouter;
import com.xk72.proxy.server.ResponseStreamCopier;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

public final class WebSocketResponseCopier extends ResponseStreamCopier {

  static final Logger LOG = Logger.getLogger("com.xk72.proxy.websocket.ResponseWebSocketCopier");

  private final FrameDecoder decoder;

  public WebSocketResponseCopier(InputStream source, OutputStream target, AbstractProxyRouter logger, ProxyEvent event, WebSocketExtension[] extensions) {
    super(source, target, logger, event);

    decoder = new FrameDecoder(WebSocketMessage.Source.SERVER, extensions, new ResponseMessageListener(this, logger, event));

  }

  @Override
  protected final void onBytesCopied(byte[] buffer, int length, int bufferOffset) {

    super.onBytesCopied(buffer, length, bufferOffset);
    // Each chunk reaches the decoder only after the base class has handled it.
    decoder.feed(buffer, 0, length);

  }

}
