/*
 * Gives each thread its own lazily created UTF-8 decoder, since a CharsetDecoder keeps state
 * between calls.
 */
package com.xk72.proxy.websocket;

import java.nio.charset.CharsetDecoder;

final class DecoderThreadLocal extends ThreadLocal<CharsetDecoder> {

  @Override
  protected final CharsetDecoder initialValue() {
    return createDecoder();
  }

  private static CharsetDecoder createDecoder() {
    return WebSocketMessage.UTF_8.newDecoder();
  }

}
