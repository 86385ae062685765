package com.xk72.proxy.websocket.deflate;

import com.xk72.proxy.websocket.ExtensionHeader;
import com.xk72.proxy.websocket.WebSocketExtension;

public final class DeflateExtensionBuilder extends WebSocketExtension {

  private ExtensionHeader negotiated;

  public DeflateExtensionBuilder(ExtensionHeader eh) {
  }
}
