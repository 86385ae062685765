/*
 * A WebSocketExtension whose client and server encoder and offer factories each return null, so no
 * frame extension is supplied for those roles.
 */
package com.xk72.proxy.websocket.deflate;

import com.xk72.proxy.websocket.FrameExtension;
import com.xk72.proxy.websocket.WebSocketExtension;

public class NoExtensionNegotiator extends WebSocketExtension {

  public FrameExtension createClientEncoder() {
    return null;
  }

  public FrameExtension createServerEncoder() {
    return null;
  }

  public FrameExtension createClientOffer() {
    return null;
  }

  public FrameExtension createServerOffer() {
    return null;
  }
}
