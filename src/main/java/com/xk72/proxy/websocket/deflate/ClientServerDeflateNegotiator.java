/*
 * Builds the permessage-deflate decoders for each direction from the negotiated extension
 * parameters. Each option's presence in the map turns it on, whatever its value. The client
 * decoder uses client_no_context_takeover and the server decoder uses server_no_context_takeover,
 * so each side's window handling is set on its own.
 */
package com.xk72.proxy.websocket.deflate;

import com.xk72.proxy.websocket.FrameExtension;
import com.xk72.proxy.websocket.WebSocketExtension;

import java.util.Map;

/**
 * Reads permessage-deflate's `client_no_context_takeover` and `server_no_context_takeover` options.
 */
public final class ClientServerDeflateNegotiator extends WebSocketExtension {

  private boolean clientNoContextTakeover;
  private boolean serverNoContextTakeover;

  public ClientServerDeflateNegotiator(Map<String, String> parameters) {
    this.clientNoContextTakeover = parameters.containsKey("client_no_context_takeover");
    this.serverNoContextTakeover = parameters.containsKey("server_no_context_takeover");
  }

  @Override
  public final FrameExtension createClientDecoder() {
    return new DeflateDecoder(clientNoContextTakeover);
  }

  @Override
  public final FrameExtension createServerDecoder() {
    return new DeflateDecoder(serverNoContextTakeover);
  }

}
