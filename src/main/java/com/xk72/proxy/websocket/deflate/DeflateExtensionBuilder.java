/*
 * Extends WebSocketExtension with a field for a negotiated ExtensionToken and a constructor that
 * takes one.
 */
package com.xk72.proxy.websocket.deflate;

import com.xk72.proxy.websocket.ExtensionToken;
import com.xk72.proxy.websocket.WebSocketExtension;

public final class DeflateExtensionBuilder extends WebSocketExtension {

  private ExtensionToken negotiated;

  public DeflateExtensionBuilder(ExtensionToken eh) {
  }
}
